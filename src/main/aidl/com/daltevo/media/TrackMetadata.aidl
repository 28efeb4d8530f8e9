package com.daltevo.media;

parcelable TrackMetadata;
