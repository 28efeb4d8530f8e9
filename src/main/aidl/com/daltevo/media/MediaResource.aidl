package com.daltevo.media;

parcelable MediaResource;
