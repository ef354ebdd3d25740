package photo.pdf.maker

/**
 * Ad and PlayFab settings. The ids are placeholders to be replaced with the real ones.
 */
object Constants {
    const val UNITY_GAME_ID = "YOUR_UNITY_GAME_ID"
    const val UNITY_TEST_MODE = true
    // onUnityAdsReady compares the placement id with the literal "Banner".
    const val UNITY_PLACEMENT_BANNER = "Banner"
    const val UNITY_PLACEMENT_INTERSTITIAL = "Interstitial"
    const val UNITY_PLACEMENT_REWARDED = "Rewarded"

    const val ADMOB_BANNER_ID = "YOUR_ADMOB_BANNER_ID"
    const val ADMOB_INTERSTITIAL_ID = "YOUR_ADMOB_INTERSTITIAL_ID"
    const val ADMOB_REWARDED_ID = "YOUR_ADMOB_REWARDED_ID"

    const val MOPUB_BANNER_ID = "YOUR_MOPUB_BANNER_ID"

    // "Server/GetTitleData" is appended, so the link ends with "/".
    const val PLAYFAB_SERVER_LINK = "https://titledata.example/"
    const val PLAYFAB_SECRET_KEY = "YOUR_PLAYFAB_SECRET_KEY"
}
