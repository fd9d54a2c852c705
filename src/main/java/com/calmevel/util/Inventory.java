package com.calmevel.util;

import java.util.ArrayList;
import java.util.List;

/** What the user owns, as Play's billing service listed it. */
public class Inventory {
    final List<Purchase> mPurchases = new ArrayList<Purchase>();

    public List<Purchase> getAllPurchases() {
        return mPurchases;
    }
}
