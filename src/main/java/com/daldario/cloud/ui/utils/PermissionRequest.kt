package com.daldario.cloud.ui.utils

/**
 * Class for storing Android permission request string together with the uniquely associated request code.
 * This object is created from view and its action causing permission question
 * and then postponed for period when request result arrives from [Activity.onRequestPermissionsResult] function.
 *
 * Permission requests are represented as extensions of this clas with specific
 * permission specified at their instantiation (initialization)
 *
 */
@Deprecated("Will be removed in a future release")
open class PermissionRequest(var permission: String = "", var requestCode: Int = 0)
