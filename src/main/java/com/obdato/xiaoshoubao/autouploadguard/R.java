package com.obdato.xiaoshoubao.autouploadguard;

public final class R {
    private R() {
    }
}
