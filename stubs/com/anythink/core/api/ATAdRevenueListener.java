// Stand-in for the ad SDK's ATAdRevenueListener: told of each shown ad's revenue.
package com.anythink.core.api;

public interface ATAdRevenueListener {
    void onAdRevenuePaid(ATAdInfo atAdInfo);
}
