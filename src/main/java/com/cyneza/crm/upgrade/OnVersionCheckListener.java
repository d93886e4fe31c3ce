package com.cyneza.crm.upgrade;

/**
 * Told on the UI thread what UpdateManager.simpleCheck found.
 */
public interface OnVersionCheckListener {
    void onChecked(UpdateAgent agent);
}
