package com.daltevo.media;

parcelable MediaItem;
