// Stand-in for the client of the ad service that healthplan asks for an ad; the service is not rebuilt.
// It hands out a plain ad object and nothing of it is shown.
package com.lorlatro.servlet.money.ad;

public class MoneyAd {

    public static MoneyAd getAd() {
        return new MoneyAd();
    }
}
