package com.gun0912.tedpermission;

import java.util.List;

/**
 * Stand-in for TedPermission 2.x's listener: the answer of a permission check.
 */
public interface PermissionListener {

    void onPermissionGranted();

    void onPermissionDenied(List<String> deniedPermissions);
}
