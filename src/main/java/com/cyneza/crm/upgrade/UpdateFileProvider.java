package com.cyneza.crm.upgrade;

import android.support.v4.content.FileProvider;

/**
 * 注册file provider
 */
public class UpdateFileProvider extends FileProvider {

}
