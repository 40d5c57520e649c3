package com.obravia.android.spencer.core.data.sync

import co.galvania.android.core.module.AbstractModule

/** One result of a module's sync, tagged with the module. */
data class ModuleSyncResult(val module: AbstractModule, val moduleName: String, val result: Any?)
