// Stand-in for the maker's service-provider library (not served): a plain registry of services by class.
package co.novemberfive.android.serviceprovider.core

object ServiceProvider {
    private val services = HashMap<Class<*>, Any>()

    fun <T : Any> register(clazz: Class<T>, service: T) {
        services[clazz] = service
    }

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(clazz: Class<T>): T =
        services[clazz] as? T ?: throw IllegalStateException("No service registered for ${clazz.name}")

    inline fun <reified T> get(): T = get(T::class.java)
}
