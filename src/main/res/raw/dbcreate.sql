/* Thumbnail cache schema. Run again on upgrade, so every statement must be repeatable. */
CREATE TABLE IF NOT EXISTS t_device (
	id INTEGER PRIMARY KEY,
	deviceID TEXT NOT NULL UNIQUE,
	date INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS t_cache (
	idDevice INTEGER NOT NULL,
	hashKey INTEGER NOT NULL,
	width INTEGER NOT NULL,
	height INTEGER NOT NULL,
	lastAccessDate INTEGER,
	expiryDate INTEGER,
	data BLOB,
	lock_count INTEGER NOT NULL DEFAULT 0,
	UNIQUE (idDevice, hashKey, width, height)
);
