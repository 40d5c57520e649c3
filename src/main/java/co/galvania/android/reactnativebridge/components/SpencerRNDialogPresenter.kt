/*
 * Exposes native date and time pickers and a dialog launcher to React Native. Each picker call
 * parks its promise in cachedPromise and shows an Android dialog on the current activity. The
 * dialog's listeners then settle that promise. Choosing a value resolves it with a UTC ISO-8601
 * string, and dismissing without a choice rejects it. Both pickers share that one field, so only
 * one picker can be open at a time, and the field must be cleared after every settlement before
 * another picker can open. presentDialog is separate: it starts SpencerRNDialogActivity and
 * reports nothing back to JavaScript.
 */
package co.galvania.android.reactnativebridge.components

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface

import co.novemberfive.android.serviceprovider.core.ServiceProvider
import co.novemberfive.android.serviceprovider.core.logging.LoggingService
import co.novemberfive.android.spencer.core.R
import co.galvania.android.core.app.CoreActivity
import co.galvania.android.reactnativebridge.navigation.SpencerRNDialogActivity
import co.galvania.android.reactnativebridge.navigation.SpencerRNNavigation

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

class SpencerRNDialogPresenter(reactApplicationContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactApplicationContext) {

    /**
     * Holds the promise of the picker now showing; while it is non-null, every new picker request
     * is rejected.
     */
    private var cachedPromise: Promise? = null

    override fun getName(): String {
        return "SpencerDialogPresenter"
    }

    @ReactMethod
    fun presentDatePickerDialog(startDate: String, selectedDate: String, endDate: String, promise: Promise) {
        // The new request is rejected at once rather than queued, and the first caller's promise
        // stays pending until its picker closes.
        if (cachedPromise != null) {
            promise.reject("SpencerErrorDomainReactNative", "The date dialog is already presented.")
        } else {
            val activity = reactApplicationContext.currentActivity
            if (activity != null) {
                cachedPromise = promise

                // The picker opens on selectedDate, while startDate and endDate only bound the
                // selectable range set below.
                val startDateJoda = DateTime.parse(selectedDate)
                val minDateJoda = DateTime.parse(startDate)
                val maxDateJoda = DateTime.parse(endDate)

                val formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZoneUTC()

                // Android months run 0 to 11 and Joda months 1 to 12, hence month + 1 here and
                // monthOfYear - 1 when seeding the picker. The chosen day becomes midnight in the
                // device's default zone, and the UTC formatter then shifts it: picking the 5th at
                // UTC+2 prints the 4th at 22:00:00.000Z.
                val datePickerDialog = DatePickerDialog(activity, R.style.DatePicker, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                    val dateTime = DateTime(year, month + 1, dayOfMonth, 0, 0)

                    val isoString = formatter.print(dateTime)

                    promise.resolve(isoString)
                    removeSavedPromise()
                },
                        startDateJoda.year,
                        startDateJoda.monthOfYear - 1,
                        startDateJoda.dayOfMonth)

                datePickerDialog.datePicker.minDate = minDateJoda.millis
                datePickerDialog.datePicker.maxDate = maxDateJoda.millis

                // Dismiss also fires after a choice, when the promise is already settled. A cancel
                // rejects it, and clearing the guard lets a later call open a new picker.
                val onDismissListener = DialogInterface.OnDismissListener {
                    cachedPromise?.reject("SpencerErrorDomainReactNative", "The date dialog was dismissed.")
                    removeSavedPromise()
                }

                datePickerDialog.setOnDismissListener(onDismissListener)

                datePickerDialog.show()
            } else {
                // The request is rejected without setting cachedPromise, so the next call can
                // still open a picker.
                promise.reject("SpencerErrorDomainReactNative", "No activity to present the date dialog.")
            }
        }
    }

    @ReactMethod
    fun presentTimePickerDialog(selectedDate: String, promise: Promise) {
        if (cachedPromise != null) {
            promise.reject("SpencerErrorDomainReactNative", "The date dialog is already presented.")
        } else {
            val activity = reactApplicationContext.currentActivity
            if (activity != null) {
                cachedPromise = promise

                // The instant is converted to the device zone so the picker opens on its local
                // hour and minute.
                val selectedDateJoda = DateTime.parse(selectedDate).withZone(DateTimeZone.getDefault())

                val formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZoneUTC()

                val timePickerDialog = TimePickerDialog(activity, TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
                    val dateTime = selectedDateJoda.toMutableDateTimeISO()
                    dateTime.millisOfDay = 0
                    dateTime.minuteOfHour = minute
                    dateTime.hourOfDay = hourOfDay

                    val isoString = formatter.print(dateTime)

                    promise.resolve(isoString)
                    removeSavedPromise()
                }, selectedDateJoda.hourOfDay, selectedDateJoda.minuteOfHour, true)

                // The listener reads cachedPromise at dismiss time, not the captured promise, so
                // after a time was set and the field was cleared this rejects nothing.
                val onDismissListener = DialogInterface.OnDismissListener {
                    cachedPromise?.reject("SpencerErrorDomainReactNative", "The time dialog was dismissed.")
                    removeSavedPromise()
                }

                timePickerDialog.setOnDismissListener(onDismissListener)

                timePickerDialog.show()
            } else {
                promise.reject("SpencerErrorDomainReactNative", "No activity to present the time dialog.")
            }
        }
    }

    @ReactMethod
    fun presentDialog(dialogName: String, moduleName: String, initialProperties: String?) {
        ServiceProvider.get(LoggingService::class.java).log(this, "Present Dialog called")

        val properties = hashMapOf<String, Any?>()
        // The map is filled only from SpencerRNNavigation.getInitialProperties for moduleName. If
        // currentActivity is null or not a CoreActivity, nothing starts and JavaScript gets no
        // signal, since this method takes no promise.
        properties.putAll(SpencerRNNavigation.getInitialProperties(moduleName, reactApplicationContext))

        (currentActivity as? CoreActivity)?.let { activity ->
            activity.startActivity(
                SpencerRNDialogActivity.IntentFactory.create(
                    context = activity,
                    dialogPath = dialogName,
                    moduleName = moduleName,
                    initialProperties = properties
                )
            )
        }
    }

    internal fun removeSavedPromise() {
        cachedPromise = null
    }

}
