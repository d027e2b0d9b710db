package com.zalnorex.livepsychic.api.model;

/** An in-app product offered by the store; BaseActivity only keeps the list of them. */
public class Product {
}
