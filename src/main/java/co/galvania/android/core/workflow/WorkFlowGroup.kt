package co.galvania.android.core.workflow

import android.net.Uri

/** A flow of screens, as the routes to open one after the other. */
class WorkFlowGroup(val steps: List<Uri>)
