package com.elmetor.android.util.remotecmdr;

public class HttpServerInstanceCallableException extends Exception {}
