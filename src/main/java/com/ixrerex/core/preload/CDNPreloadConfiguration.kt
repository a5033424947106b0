package com.ixrerex.core.preload

import ixrerex.core.CdnPaths
import ixrerex.core.CdnPreloadEntry
import ixrerex.core.StringUtil
import org.json.JSONObject

class CDNPreloadConfiguration {

    companion object {
        /**
         * Absent keys read as empty strings through optString, never null.
         */
        fun fromJson(json: JSONObject): CdnPreloadEntry {
            val feature = json.optString("feature")
            var filePath = json.optString("file")
            val hash = json.optString("hash")

            // Prefix the file with the CDN base path unless it already starts with it
            val cdnPath = CdnPaths.basePath
            // With base path "cdn/", "a.png" becomes "cdn/a.png", while "cdn/a.png" stays
            // unchanged.
            if (!filePath.startsWith(cdnPath)) {
                filePath = StringUtil.concat(cdnPath, filePath)
            }

            return CdnPreloadEntry(feature, filePath, hash)
        }
    }
}
