package com.dortario.sorehautilslib;

public final class R {
}
