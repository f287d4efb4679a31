/*
 * Fills UrlBottomSheetController's dataManager with the HarRepository and its vtDataManager with
 * the VirtualTourRepository. The two assignments are independent and may run in either order.
 */
package com.melrerex.media_uploader.ui.main.vt

import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.data.VirtualTourRepository

/**
 * Sets the injected members of UrlBottomSheetController for DaggerActivityComponent.
 */
object UrlBottomSheetController_MembersInjector {
    @JvmStatic
    fun injectDataManager(instance: UrlBottomSheetController, value: HarRepository) {
        instance.dataManager = value
    }

    @JvmStatic
    fun injectVtDataManager(instance: UrlBottomSheetController, value: VirtualTourRepository) {
        instance.vtDataManager = value
    }
}
