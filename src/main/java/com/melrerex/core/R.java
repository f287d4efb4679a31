package com.melrerex.core;

public final class R {
    private R() {}
}
