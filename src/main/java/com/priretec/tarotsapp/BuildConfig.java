package com.priretec.tarotsapp;

public final class BuildConfig
{
	public static final boolean DEBUG = false;
}
