package com.daltevo.twoplayerservice;

parcelable PlayerState;
