/*
 * Runs a screen where the user picks a background image, a tint colour, a transparency and a
 * vignette strength, previews the result, and on OK stores the choices in preferences and renders
 * them to portrait and landscape JPEG files. onCreate loads values from preferences or from the
 * saved instance state and pushes them through the setters. Later user changes call the same
 * setters with the user flag set, which rebuilds the preview through regenerateLegacyBitmap and
 * generateBitmap. The fields mTint, mTransparency, mVignetteAlpha, mImagePath and the two bitmaps
 * are shared by the preview, the saved state and the final render.
 */
package com.daltevo.twoplayer2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.daltevo.common.Directories;
import com.daltevo.common.Utility;
import com.daltevo.xcontrols.ScaledRatioFrame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * 
 * Lets user pick, transparency,vignette.
 *
 */
public class BackgroundImageActivity extends Activity {

	/**
	 * Both request codes get the same handling in onActivityResult; they only record which picker
	 * was launched.
	 */
	private static final int REQ_SELECT_PHOTO = 99;
	private static final int REQ_SELECT_PHOTO_FROM_PICKER = 100;
	private ImageButton tintButton;
	private SeekBar transparencySeekBar;
	private SeekBar vignetteSeekBar;
	private ImageView imageView;
	/**
	 * Used by drawIntoBitmap when compositing its offscreen layer back onto the canvas.
	 */
	PorterDuffXfermode srcAtopXferMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
	private ImageView vignetteView;

	private View imageFrame;


	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.background_image_activity);
		
		Button okButton=(Button)findViewById(R.id.okButton);
		// Saving runs before finish so a failure keeps the screen open: any Throwable is shown in
		// a dialog and the activity stays.
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					saveSettings();
				} catch (Throwable t) {
					showError(t);
					return;
				}
				finish();
			};
		});

		
		Button cancelButton=(Button)findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			};
		});

		tintButton=(ImageButton)findViewById(R.id.tintButton);
		tintButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doPickTint();				
			}
		});

		transparencySeekBar=(SeekBar)findViewById(R.id.transparencySeekBar);
		transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {	}				
			
			public void onStartTrackingTouch(SeekBar seekBar) {	}				
			
			// Progress over 255 gives a fraction, e.g. progress 128 gives about 0.502. The
			// fromUser check ignores the setProgress calls made by setTransparency itself.
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) 
					setTransparency((float) progress/255, fromUser);				
			}
		});

		vignetteSeekBar=(SeekBar)findViewById(R.id.vignetteSeekBar);

		vignetteSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {	}					
			public void onStartTrackingTouch(SeekBar seekBar) {	}	
			
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Same progress-to-fraction mapping as the transparency bar, e.g. progress 64
				// gives about 0.251.
				if (fromUser) setVignetteAlpha((float)progress/255, fromUser);				
			}
		});

		Button selectButton=(Button) findViewById(R.id.selectButton);
		selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSelectImage();
			}
		});
		Button defaultButton=(Button) findViewById(R.id.defaultButton);
		defaultButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSetDefaults();
			}
		});
		ScaledRatioFrame scaledRatioFrame = (ScaledRatioFrame)findViewById(R.id.scaled_ratio_frame);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Gives the preview frame the screen's aspect ratio, so the preview is cropped the way
		// generateBitmap crops the saved files.
		scaledRatioFrame.setRatio(metrics.widthPixels, metrics.heightPixels);
		imageView=(ImageView) findViewById(R.id.imageView);
		// lastImageViewWidth starts at 0, and regenerateLegacyBitmap does nothing while the view
		// width is 0. The first real layout therefore draws the first preview, and later width
		// changes redraw it at the new size.
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (imageView.getWidth()!=lastImageViewWidth) {
					lastImageViewWidth=imageView.getWidth();
					regenerateLegacyBitmap();
				}
				
			}
		});
		vignetteView=(ImageView) findViewById(R.id.vignetteView);
		imageFrame=findViewById(R.id.imageFrame);
		
		// Must be set before the setters below run, since each of them branches on this flag.
		useLegacyRendering = true;
		
		// The vignette is baked into the rendered bitmap in this mode, so the separate overlay
		// view stays hidden.
		vignetteView.setVisibility(View.INVISIBLE);
		
		
		float vignette;
		float transparency;
		int tint;
		String imagePath;

		// The defaults are no vignette, no transparency, an opaque white tint (a no-op under
		// multiply) and an empty path, which setImagePath treats as the built-in image.
		if (savedInstanceState==null) {
			// pull setings from prefs.
			SharedPreferences preferences = Utility.getDefaultSharedPreferences(this);
			vignette = preferences.getFloat("backgroundVignette", 0.0f);
			transparency = preferences.getFloat("backgroundTransparency", 0.0f);
			tint = preferences.getInt("backgroundTint", 0xFFFFFFFF);
			imagePath = preferences.getString("backgroundImage", "");
		} else {
			// pul settings from savedInstance;
			vignette = savedInstanceState.getFloat("vignette");
			transparency = savedInstanceState.getFloat("transparency");
			tint = savedInstanceState.getInt("tint");
			imagePath = savedInstanceState.getString("path");
		}


		
		// Passing false stores each value and syncs the seek bars without rendering. The image
		// path is set last, so selectedImage is loaded by the time the layout listener first
		// renders.
		setVignetteAlpha(vignette, false);
		setTransparency(transparency, false);
		setTint(tint,false);
		setImagePath(imagePath, false);
				
	}

	@SuppressWarnings("deprecation") @Override
	protected void onResume() {
		super.onResume();
		
		hasLayout = true;		
	}

	private boolean hasLayout;
	protected int lastImageViewWidth;
	String mImagePath;
	int mTint;
	float mTransparency;
	float mVignetteAlpha;
	
	private boolean useLegacyRendering;
	/**
	 * The backgroundVersion counter is incremented only after both files are written. If
	 * generateBitmaps throws, the preferences are already committed but the version stays
	 * unchanged.
	 */
	protected void saveSettings() throws IOException {
		// save the preferences.
		// update the version.
		// produce the backgrounds and save to directory.
		SharedPreferences preferences = Utility.getDefaultSharedPreferences(this);
    	preferences.edit()
    		.putFloat("backgroundVignette", getVignetteAlpha())
    		.putFloat("backgroundTransparency", getTransparency())
    		.putInt("backgroundTint", getTint())
    		.putString("backgroundImage", getImagePath())
    		.commit();
    	generateBitmaps();
    	int version = preferences.getInt("backgroundVersion", 0);
    	preferences.edit().putInt("backgroundVersion", version+1).commit();
	}

	private void generateBitmaps() throws IOException {
		
    	DisplayMetrics metrics = getResources().getDisplayMetrics();
    	int w = metrics.widthPixels, h = metrics.heightPixels;
    	// Normalises to portrait size so the first file is always the taller one. For example,
    	// 1920x1080 becomes w=1080 and h=1920, giving a 1080x1920 portrait and a 1920x1080
    	// landscape.
    	if (w>h) {
    		// whoops, we want to render portrait version.
    		int t=w;
    		w=h;
    		h=t;
    	}
    	
    	// prepare the directories.
    	File directory = Directories.getBackgroundImageDirectory(this);
    	directory.mkdirs();
    	File fPortrait = Directories.getBackgroundImageFile(this,false);
    	File fLandscape = Directories.getBackgroundImageFile(this,true);
    	// Old files are removed up front, so a failed render never leaves the previous image of
    	// that orientation in place.
    	fPortrait.delete();
    	fLandscape.delete();
    	
    	// generate the portrait
    	Bitmap bitmap=null;
		try {
	        bitmap = generateBitmap(w, h);
	        saveBitmap(fPortrait, bitmap);
		} catch (IOException exx) {
			// Removes the partly written file before rethrowing, so no truncated JPEG remains.
			fPortrait.delete();
			// A failure deletes the file being written and propagates to the caller.
			throw exx;
		} finally {
			if (bitmap!=null) bitmap.recycle();
		}

		// generate the landscape
		
		try {
	        bitmap = generateBitmap(h, w);
	        saveBitmap(fLandscape, bitmap);

		} catch (IOException exx) {
			fLandscape.delete();
			throw exx;
		} finally {
			if (bitmap!=null) bitmap.recycle();
		}

	}
	
	/**
	 * Quality 90 JPEG. The stream is closed even if compress throws.
	 */
	private void saveBitmap(File f, Bitmap bitmap) throws IOException {
		FileOutputStream out = new FileOutputStream(f);
        try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			Utility.safeClose(out);
		}
		
	}

	/**
	 * Draws three layers onto an opaque white canvas: the source image at opacity 1 minus
	 * transparency with the tint applied, then the vignette mask at the vignette alpha with no
	 * tint.
	 */
	private Bitmap generateBitmap(final int widthPixels, final int heightPixels) {
		Bitmap bitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(0xffffffff, PorterDuff.Mode.SRC);
		// now, draw the background image with transparency, tinting.
		Bitmap allocatedBitmap=null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap srcBitmap=null;
		// selectedImage is owned by setImagePath and is not recycled here. Only the resource
		// decoded as a fallback is released.
		try {
			if (selectedImage!=null)
				srcBitmap = selectedImage;
			else
				srcBitmap = allocatedBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.pettrucio_bg,options);
			drawIntoBitmap(canvas, srcBitmap, 1-getTransparency(),getTint());
		} finally {
			if (allocatedBitmap!=null)
				allocatedBitmap.recycle();
		}
		// now draw the vignette.
		if (getVignetteAlpha()!=0f) {
			try {
				allocatedBitmap = srcBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.vignette_mask,options);
				drawIntoBitmap(canvas, srcBitmap, getVignetteAlpha(),0xffffffff);
			} finally {
				if (allocatedBitmap!=null)
					allocatedBitmap.recycle();
			}
		}
		return bitmap;
	}

	/**
	 * Centre-crops the source to the canvas aspect ratio. For a 1000x500 source on 1080x1920,
	 * w=500*1080/1920=281, so the rect is 359,0,640,500. For a 500x1000 source on 1920x1080,
	 * w=1777 exceeds 500, so h=281 and t=359.
	 */
	private void drawIntoBitmap(Canvas canvas, Bitmap srcBitmap, float transparency, int tint) {
		int widthPixels = canvas.getWidth();
		int heightPixels = canvas.getHeight();
		Paint bitmapPaint=new Paint();
		bitmapPaint.setFilterBitmap(true); // enable filtering when rendering legacy.
		bitmapPaint.setAntiAlias(true);
		int srcWidth= srcBitmap.getWidth();
		int srcHeight= srcBitmap.getHeight();
			// crop the source to the aspect ratio of the target, centered.
			int w=srcHeight * widthPixels / heightPixels;
			int h=srcHeight;
			int l,t=0;
			if (w>srcWidth) {
				w=srcWidth;				
				h=srcWidth * heightPixels / widthPixels;
				t=(srcHeight-h)/2;
				l=0;
			} else {				
				l=(srcWidth-w)/2;
			}
			Rect srcRect=new Rect(l,t,l+w,t+h);
			Rect destRect=new Rect(0,0,widthPixels,heightPixels);
			// Full opacity and a white tint would leave every pixel unchanged, so the layer work
			// is skipped.
			if (transparency==1f && tint==0xffffffff) {
				canvas.drawBitmap(srcBitmap, srcRect, destRect, bitmapPaint);
			} else {
				Paint savePaint = new Paint();
				savePaint.setXfermode(srcAtopXferMode);
				// Drawing into a cleared offscreen layer means the tint and alpha multiplies
				// affect only the image pixels, not what is already on the canvas. SRC_ATOP then
				// places the result back over it.
				canvas.saveLayer(0, 0, widthPixels, heightPixels, savePaint, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG);
				canvas.drawColor(0x00000000,PorterDuff.Mode.CLEAR);
				canvas.drawBitmap(srcBitmap, srcRect, destRect, bitmapPaint);
				if (tint!=0xffffffff) { 
					canvas.drawColor(tint,PorterDuff.Mode.MULTIPLY);
				}
				if (transparency!=1.0f) {
					// Builds white with the alpha byte set to the opacity, so multiplying scales
					// the layer's alpha while leaving hue alone. For example, 0.75 gives
					// (int)191.25=191, which is 0xBFFFFFFF.
					int c = ((int)(255*transparency) << 24) | 0xFFFFFF;
					canvas.drawColor(c, PorterDuff.Mode.MULTIPLY);
				}
				canvas.restore();
				
			}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putFloat("vignette", getVignetteAlpha());
		outState.putFloat("transparency", getTransparency());
		outState.putInt("tint", getTint());
		outState.putString("path", getImagePath());
	}

	
	/**
	 * The setters are called with false, so they do not render, and the preview is rebuilt once at
	 * the end. A null path makes setImagePath load the built-in image.
	 */
	protected void onSetDefaults() {
		setTint(0xFFFFFFFF,false);
		setImagePath(null,false);
		setTransparency(0f,false);
		setVignetteAlpha(0f,false);
    	regenerateLegacyBitmap();    	
	}


	protected void doPickTint() {
		AmbilWarnaDialog dlg = new AmbilWarnaDialog(this, mTint, R.string.tint_dialog_title, new AmbilWarnaDialog.OnAmbilWarnaListener() {
			@Override
			public void onCancel(AmbilWarnaDialog dialog) {
			}

			@Override
			public void onOk(AmbilWarnaDialog dialog, int color) {
				// Forces the alpha byte to FF so the tint is always opaque.
				setTint(0xFF000000|color,true);
			}
		});
		dlg.show();		
	}

	private void setTint(int color, boolean fromUser) {
		mTint=color;
		if (useLegacyRendering) {
			if (fromUser) regenerateLegacyBitmap();
		} else {
			imageView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		}
		
		// The button swatch is refreshed on every call, including the calls from onCreate.
		Drawable colorPatch=makeColorPatch(color);
		tintButton.setImageDrawable(colorPatch);
	}
	
	private int getTint() {
		return mTint;
	}


	private Drawable makeColorPatch(int color) {
		PaintDrawable drawable = new PaintDrawable(color);
		drawable.setCornerRadius(4.0f);
		drawable.setIntrinsicWidth(10);
		drawable.setIntrinsicHeight(15);
		return drawable;
	}

	/**
	 * value is a 0 to 1 fraction of how see-through the image is. The seek bar is synced only for
	 * non-user changes, because user changes come from the bar itself.
	 */
	@SuppressLint("NewApi") private void setTransparency(float value, boolean isUser) {
		mTransparency=value;
		if (useLegacyRendering) {
			if (isUser) regenerateLegacyBitmap();
		} else {
			imageView.setAlpha(1-value);
		}
		if (!isUser)
			 transparencySeekBar.setProgress((int) (255*value));
	}

	private float getTransparency() {
		return mTransparency;
	}

	/**
	 * Same pattern as setTransparency, but here value is the vignette's opacity directly.
	 */
	@SuppressLint("NewApi") private void setVignetteAlpha(float value, boolean isUser) {
		mVignetteAlpha=value;
		if (useLegacyRendering) {
			if (isUser) regenerateLegacyBitmap();
		} else {
			vignetteView.setAlpha(value);
		}
		if (!isUser)
			vignetteSeekBar.setProgress((int)(255*value));
	}

	/**
	 * Does nothing before layout gives the view a width. Otherwise it releases the previous
	 * preview bitmap and renders a new one at the view's current size.
	 */
	private void regenerateLegacyBitmap() {
		if (imageView.getWidth()==0) return;
		if (useLegacyRendering) {
		    if (legacyBitmap!=null) {
		    	legacyBitmap.recycle();
		    	legacyBitmap=null;
		    }
		    legacyBitmap=generateBitmap(imageView.getWidth(), imageView.getHeight());
            imageView.setImageBitmap(legacyBitmap);
		}
	}

	Bitmap legacyBitmap;
	Bitmap selectedImage;
	private float getVignetteAlpha() {
		return mVignetteAlpha;
	}

	protected void onSelectImage() {
		// Asks any installed app for an image. If none can handle ACTION_PICK, the in-app
		// ImagePickerActivity is started instead.
		Intent photoPickerIntent=new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		try {
			startActivityForResult(photoPickerIntent, REQ_SELECT_PHOTO);
		} catch (ActivityNotFoundException activityNotFoundException) {
			// fall back to the built-in picker.
			Intent imagePickerActivity = new Intent(this,ImagePickerActivity.class);
			startActivityForResult(imagePickerActivity, REQ_SELECT_PHOTO_FROM_PICKER);
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		switch (requestCode) {
		case REQ_SELECT_PHOTO:			
		case REQ_SELECT_PHOTO_FROM_PICKER:
			if (resultCode == RESULT_OK) {  
				try {
					// Maps the returned content URI to a file path through the MediaStore DATA
					// column. If there is no row, nothing changes. Any failure, including a null
					// intent or cursor, is shown as an error dialog.
					Uri selectedImage = imageReturnedIntent.getData();
					String[] filePathColumn = {MediaStore.Images.Media.DATA};
				
					Cursor cursor = getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);
					try {
						if (cursor.moveToFirst()) {
							int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						    String filePath = cursor.getString(columnIndex);
						    setImagePath(filePath,true);
						}
					} finally {
						cursor.close();
					}
				} catch (Throwable x) {
					showError(x);
				}
			}
		break;
		}
	}

	/**
	 * Uses the first non-empty text: the localized message, then the plain message, then toString.
	 */
	private void showError(Throwable t) {
		String s=t.getLocalizedMessage();
		if (Utility.isNullOrEmpty(s)) s=t.getMessage();
		if (Utility.isNullOrEmpty(s)) s=t.toString();
		showError(s);	
	}

	private void showError(String s) {
		AlertDialog.Builder alert=new AlertDialog.Builder(this);
		int icon=R.drawable.ic_dialog_alert_holo_light;
		// Releases older than Honeycomb use the platform's alert icon instead of the app's holo
		// drawable.
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB)
			icon=android.R.drawable.ic_dialog_alert;
		alert.setIcon(icon);
		alert.setTitle(R.string.app_name);
		alert.setMessage(s);
		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
			
		});
		alert.create().show();
	}

	/**
	 * Recycles the previous image before loading the new one. A null or empty path loads the
	 * built-in drawable. A file path is decoded and shown in the view at once, and when the change
	 * came from the user, the rendered preview then replaces it.
	 */
	private void setImagePath(String picturePath, boolean isUser) {
		mImagePath=picturePath;

		if (selectedImage!=null) { 
			selectedImage.recycle();
			selectedImage=null;
		}
		
		BitmapFactory.Options options=new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		if (Utility.isNullOrEmpty(picturePath)) {
			if (useLegacyRendering) {
				selectedImage=BitmapFactory.decodeResource(getResources(), R.drawable.pettrucio_bg);
			} else {
		    	imageView.setImageResource(R.drawable.pettrucio_bg);
		    	selectedImage=null;
			}
		} else {
			selectedImage=BitmapFactory.decodeFile(picturePath);
		    imageView.setImageBitmap(selectedImage);
		}
		
		// rebuild the background if there is a legacy background.
		if (isUser)
			if (useLegacyRendering)
				regenerateLegacyBitmap();
		
	}

	private String getImagePath() {
		return mImagePath;
	}



}
