package com.elvorix.download;

public final class SplashConfig {
}
