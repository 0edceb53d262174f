/*
 * Lists 27 command names with no fields or methods. The names cover language and storage-path
 * queries, billing and purchases, opening and closing MIDI ports, permission and settings screens,
 * and file requests. Each constant's ordinal follows its declared position.
 */
package com.zennezo.zennezo;

enum NativeCommand {
    GetLanguage,
    GetInternalFilesPath,
    GetExternalFilesPath,
    GetExternalStoragePath,
    GetUnlockPrice,
    GetDeviceModelName,
    ShowLegalInformation,
    ReadClipboard,
    IsBillingAvailable,
    GetCatalogState,
    GetPurchaseState,
    RetrieveInAppCatalog,
    PerformPurchase,
    ResetAppStoreErrors,
    LowInternalSpace,
    OpenMidiInput,
    OpenMidiOutput,
    CloseMidiInput,
    CloseMidiOutput,
    ReduceMotion,
    HasBluetooth,
    HasFileManagerPermissions,
    ShowAllFilesPermissions,
    ShowBluetoothSettings,
    LaunchAppRating,
    EnumeratePastFileRequests,
    AskUserForPathToMediaFile
}
