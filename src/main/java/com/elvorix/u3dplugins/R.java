package com.elvorix.u3dplugins;

public final class R {
}
