package com.daltevo.twoplayerservice;

parcelable PlayerMetadata;
