// Stand-in for the Digits kit; only handed to Fabric.
package com.digits.sdk.android;

public class Digits {
}
