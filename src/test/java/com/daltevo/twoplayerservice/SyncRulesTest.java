package com.daltevo.twoplayerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.daltevo.common.Utility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** The rules the sync rests on: when the daily alarm starts a sync, and how many logs are kept. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** A time zone in which it is now the given minute of the day. */
	private static TimeZone zoneAt(int minuteOfDay) {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		int utcMinute = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
		int offset = ((minuteOfDay - utcMinute) % (24 * 60) + 24 * 60 + 12 * 60) % (24 * 60) - 12 * 60;
		return TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60));
	}

	/** Whether the alarm started a sync, for the sync time (minute of the day) and days set. */
	private boolean alarm(long syncMinute, int schedule) {
		Utility.getDefaultSharedPreferences(app).edit().putLong("SyncTime", syncMinute * 60000).putInt("SyncSchedule", schedule)
				.putBoolean("SyncOnlyWhenPluggedIn", false).commit();
		shadowOf(app).clearStartedServices();
		new SyncAlarmReceiver().onReceive(app, new Intent(app, SyncAlarmReceiver.class));
		Intent started = shadowOf(app).getNextStartedService();
		assertTrue(started == null || started.getComponent().getClassName().equals(CopyService.class.getName()));
		return started != null;
	}

	@Test
	public void alarmSyncsOnChosenDaysOnly() {
		TimeZone.setDefault(zoneAt(3 * 60 + 1));
		int today = 1 << (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
		assertTrue(alarm(3 * 60, today));
		assertFalse(alarm(3 * 60, 0x7f & ~today));
		assertFalse(alarm(-1, 0x7f)); // no sync time set

		// A sync set after 23:45 that goes off after midnight belongs to the day before.
		TimeZone.setDefault(zoneAt(5));
		today = 1 << (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
		int yesterday = today == 1 ? 0x40 : today >> 1;
		assertTrue(alarm(23 * 60 + 50, yesterday));
		assertFalse(alarm(23 * 60 + 50, today));
		assertTrue(alarm(23 * 60 + 30, today));
	}

	@Test
	public void atMostTenLogsAreKept() throws Exception {
		SyncLogFiles logs = new SyncLogFiles(app);
		for (int i = 1; i <= 12; i++)
			logs.addLogFile("Sync " + i, i + " copied", "log " + i);
		List<String> titles = new ArrayList<>();
		for (SyncLogFiles.LogFile log : new SyncLogFiles(app).getLogFiles())
			titles.add(log.getTitle());
		assertEquals(10, titles.size());
		assertEquals("Sync 12", titles.get(0));
		assertEquals("Sync 3", titles.get(9));
		File dir = new File(logs.getLogFiles().get(0).getFileName()).getParentFile();
		assertEquals(11, dir.list().length); // the logs and their index
		assertEquals("log 12", new String(java.nio.file.Files.readAllBytes(new File(logs.getLogFiles().get(0).getFileName()).toPath()), "UTF-8"));
	}
}
