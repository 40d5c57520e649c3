// Stand-in server (test scope) for the app's REST backend, SNS, blob storage, the event hub and the sign-in logout page.
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.io.Closeable
import java.io.File
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Stand-in for the app's REST backend, the SNS query API, blob storage (signed-URL PUTs), the event hub (HTTPS) and
 * the sign-in logout page: a plain in-memory server whose state is seeded by tests and built only from the requests
 * it receives; no canned per-call answers.
 */
class StandInServer : Closeable {
    private val server = MockWebServer()
    private val hub = MockWebServer()
    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()

    val pageSize = 2
    val users: MutableMap<String, JsonObject> = mutableMapOf()
    val profileForms: MutableMap<String, JsonObject> = mutableMapOf()
    val profilePictures: MutableMap<String, String> = mutableMapOf()
    val topics: MutableList<JsonObject> = mutableListOf()
    val endpoints: MutableMap<String, JsonObject> = mutableMapOf()
    val subscriptions: MutableMap<String, MutableSet<String>> = mutableMapOf()
    val snsEndpoints: MutableMap<String, MutableMap<String, String>> = mutableMapOf()
    /** By href path; a user's tasks/alerts are under /api/myday/users/{uuid}/tasks|alerts/ (see addTask). */
    val tasks: MutableMap<String, JsonObject> = mutableMapOf()
    val alerts: MutableMap<String, JsonObject> = mutableMapOf()
    val categories: MutableMap<String, JsonObject> = mutableMapOf()
    val measurementsTokens: MutableList<JsonObject> = mutableListOf()
    val hubMessages: MutableList<JsonObject> = Collections.synchronizedList(mutableListOf())
    @Volatile var hubStatus = 201
    val blobs: MutableMap<String, ByteArray> = mutableMapOf()
    private val blocks = mutableMapOf<String, ByteArray>()
    val triggerInvocations: MutableMap<String, MutableList<JsonObject>> = mutableMapOf()
    val requests: MutableList<RecordedRequest> = Collections.synchronizedList(mutableListOf())

    val baseUrl: String get() = server.url("/").toString().trimEnd('/')
    val eventHubNamespace: String get() = "localhost:${hub.port}"

    fun start() {
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        })
        hub.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        hub.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handleHub(request)
        })
        server.start()
        hub.start()
    }

    /** Points the JVM's default trust store at one holding the event hub's certificate, as a device would trust it. */
    fun trustHubCertificate() {
        val store = File.createTempFile("stand-in-trust", ".p12").apply { deleteOnExit() }
        store.outputStream().use {
            KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("hub", certificate.certificate()) }
                .store(it, TRUST_PASSWORD.toCharArray())
        }
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    /** Stores a document for [uuid] and returns its absolute href. */
    fun addTask(uuid: String, task: JsonObject): String = add(tasks, "/api/myday/users/$uuid/tasks/", task)

    fun addAlert(uuid: String, alert: JsonObject): String = add(alerts, "/api/myday/users/$uuid/alerts/", alert)

    fun addCategory(category: JsonObject): String = add(categories, "/api/myday/categories/", category)

    private fun add(map: MutableMap<String, JsonObject>, prefix: String, doc: JsonObject): String {
        val path = prefix + (doc.str("id") ?: "${map.size + 1}")
        map[path] = doc
        return baseUrl + path
    }

    override fun close() {
        server.shutdown()
        hub.shutdown()
    }

    @Synchronized
    private fun handle(r: RecordedRequest): MockResponse {
        requests.add(r)
        val url = r.requestUrl
        val bytes = r.body.clone().readByteArray()
        val text = String(bytes, Charsets.UTF_8)
        val key = listOf(r.method) + url.pathSegments().filter { it.isNotEmpty() }
        var v = listOf<String>()
        fun at(pattern: String): Boolean {
            val p = pattern.split(' ', '/')
            if (p.size != key.size || p.indices.any { p[it] != "*" && p[it] != key[it] }) return false
            v = p.indices.filter { p[it] == "*" }.map { key[it] }
            return true
        }
        return when {
            // Blob PUTs are stored without checking the signed URL's SAS signature, whereas Azure
            // Blob Storage refuses a request with a missing or invalid signature with 403.
            key.size > 1 && key[1] == "blobs" && r.method == "PUT" -> blob(url, bytes)
            // SNS actions are answered without checking the request's AWS signature, which the
            // real SNS query API requires, refusing unsigned calls.
            at("POST sns") -> sns(form(text + "&" + (url.encodedQuery() ?: "")))
            at("GET auth/logout") -> url.queryParameter("post_logout_redirect_uri")
                ?.let { MockResponse().setResponseCode(302).setHeader("Location", it) } ?: MockResponse().setResponseCode(400)
            at("GET api/users/*") -> json(users[v[0]])
            at("GET api/users/*/profile-form") -> json(profileForms[v[0]])
            at("PUT api/users/*/profile-picture") -> json(users[v[0]]?.also {
                profilePictures[v[0]] = parse(text).str("media") ?: ""
            })
            at("DELETE api/users/*/profile-picture") -> {
                profilePictures.remove(v[0])
                MockResponse().setResponseCode(204)
            }
            at("GET api/push/applications/*/topics") -> page(url, "topics", topics)
            at("GET api/push/applications/*/users/*/subscriptions") -> page(url, "subscriptions",
                endpoints.filter { it.value.str("spencerUuid") == v[1] }.keys
                    .flatMap { subscriptions[it] ?: mutableSetOf() }.distinct()
                    .map { JsonObject().apply { addProperty("topic", it) } })
            at("GET api/push/applications/*/endpoints/*") -> json(endpoints[arn(v[1])])
            at("PUT api/push/applications/*/endpoints/*") ->
                json(if (arn(v[1]) in endpoints) parse(text).also { endpoints[arn(v[1])] = it } else null)
            at("POST api/push/applications/*/endpoints") ->
                json(parse(text).also { endpoints[it.str("arn") ?: ""] = it }, 201)
            at("PUT api/push/applications/*/endpoints/*/subscriptions/*") -> {
                val arn = arn(v[1])
                if (arn !in endpoints) return json(null)
                val topicsOfArn = subscriptions.getOrPut(arn) { mutableSetOf() }
                if (parse(text).get("enabled")?.asBoolean == true) topicsOfArn.add(v[2]) else topicsOfArn.remove(v[2])
                MockResponse().setResponseCode(204)
            }
            at("GET api/myday/users/*/tasks") -> json(items(userTasks(v[0], url).map { href(it) }))
            at("GET api/myday/users/*/tasks/count") ->
                json(JsonObject().apply { addProperty("count", userTasks(v[0], url).size) })
            at("GET api/myday/users/*/alerts") ->
                json(items(alerts.keys.filter { it.startsWith("/api/myday/users/${v[0]}/alerts/") }.map { href(it) }))
            at("GET api/measurements/token") -> json(token())
            at("GET api/extension-framework/users/*/trigger-invocations") ->
                json(items(triggerInvocations[v[0]] ?: listOf()))
            r.method == "GET" -> url.encodedPath().let { json(tasks[it] ?: alerts[it] ?: categories[it]) }
            else -> json(null)
        }
    }

    @Synchronized
    private fun handleHub(r: RecordedRequest): MockResponse {
        requests.add(r)
        val s = r.requestUrl.pathSegments()
        if (r.method != "POST" || s != listOf("hub", "messages")) return json(null)
        // Messages are kept and hubStatus is returned whatever the Authorization header holds,
        // whereas Azure Event Hubs refuses a send whose SAS token is invalid with 401.
        if (hubStatus in 200..299) {
            JsonParser.parseString(r.body.clone().readUtf8()).asJsonArray.forEach {
                hubMessages.add(it.asJsonObject.apply { addProperty("Authorization", r.getHeader("Authorization")) })
            }
        }
        return MockResponse().setResponseCode(hubStatus)
    }

    private fun userTasks(uuid: String, url: HttpUrl): List<String> {
        val statuses = url.queryParameter("status")?.split(",")
        val type = url.queryParameter("type")
        return tasks.filter { (path, task) ->
            path.startsWith("/api/myday/users/$uuid/tasks/") &&
                (statuses == null || task.str("status") in statuses) &&
                (type == null || task.getAsJsonObject("task_publication")?.str("type") == type)
        }.keys.toList()
    }

    private fun page(url: HttpUrl, name: String, all: List<JsonElement>): MockResponse {
        val n = url.queryParameter("page")?.toInt() ?: 0
        val from = n * pageSize
        return json(JsonObject().apply {
            add(name, JsonArray().apply { all.drop(from).take(pageSize).forEach { add(it) } })
            addProperty("next", if (all.size > from + pageSize) "$baseUrl${url.encodedPath()}?page=${n + 1}" else null)
        })
    }

    private fun token(): JsonObject {
        val now = System.currentTimeMillis() / 1000
        return JsonObject().apply {
            addProperty("token", "SharedAccessSignature sr=$eventHubNamespace/hub&sig=${UUID.randomUUID()}&se=${now + 3600}&skn=send")
            addProperty("namespace", eventHubNamespace)
            addProperty("event_hub_name", "hub")
            addProperty("expires_at", now + 3600)
            addProperty("expires_in", 3600)
        }.also { measurementsTokens.add(it) }
    }

    /** Put Blob, or Put Block then Put Block List. */
    private fun blob(url: HttpUrl, bytes: ByteArray): MockResponse {
        val path = url.encodedPath()
        // A block list that names a block never uploaded here gets an empty piece and still
        // succeeds, whereas Azure fails Put Block List with 400 InvalidBlockList. Latest,
        // Committed and Uncommitted entries are all looked up only among the blocks uploaded since
        // the last commit.
        when (url.queryParameter("comp")) {
            "block" -> blocks["$path#${url.queryParameter("blockid")}"] = bytes
            "blocklist" -> blobs[path] = Regex("<(?:Latest|Committed|Uncommitted)>([^<]*)<").findAll(String(bytes))
                .map { blocks.remove("$path#${it.groupValues[1]}") ?: ByteArray(0) }.fold(ByteArray(0)) { a, b -> a + b }
            else -> blobs[path] = bytes
        }
        val date = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("GMT") }.format(Date())
        return MockResponse().setResponseCode(201)
            .setHeader("ETag", "\"0x${java.lang.Long.toHexString(System.nanoTime()).uppercase()}\"")
            .setHeader("Last-Modified", date)
            .setHeader("Content-MD5", Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(bytes)))
    }

    private fun sns(p: Map<String, String>): MockResponse {
        val attributes = generateSequence(1) { it + 1 }.map { p["Attributes.entry.$it.key"] to p["Attributes.entry.$it.value"] }
            .takeWhile { it.first != null }.associate { it.first!! to (it.second ?: "") }
        val arn = p["EndpointArn"]
        val notFound = snsError(404, "Sender", "NotFound", "Endpoint does not exist")
        return when (p["Action"]) {
            "CreatePlatformEndpoint" -> {
                val token = p["Token"] ?: ""
                // Any existing endpoint with the same token gets this error here, even when its
                // attributes match, whereas SNS returns that endpoint's ARN when the token and
                // attributes are the same.
                snsEndpoints.entries.firstOrNull { it.value["Token"] == token }?.let {
                    return snsError(400, "Sender", "InvalidParameter",
                        "Invalid parameter: Token Reason: Endpoint ${it.key} already exists with the same Token, but different attributes.")
                }
                val newArn = (p["PlatformApplicationArn"] ?: "arn:aws:sns:us-east-1:000000000000:app/GCM/app")
                    .replace(":app/", ":endpoint/") + "/" + UUID.randomUUID()
                snsEndpoints[newArn] = mutableMapOf("Enabled" to "true", "Token" to token).apply {
                    p["CustomUserData"]?.let { put("CustomUserData", it) }
                    putAll(attributes)
                }
                snsOk("CreatePlatformEndpoint", "<EndpointArn>$newArn</EndpointArn>")
            }
            "GetEndpointAttributes" -> snsEndpoints[arn]?.let { attrs ->
                snsOk("GetEndpointAttributes", "<Attributes>" + attrs.entries.joinToString("") {
                    "<entry><key>${it.key}</key><value>${esc(it.value)}</value></entry>"
                } + "</Attributes>")
            } ?: notFound
            "SetEndpointAttributes" -> snsEndpoints[arn]?.let { it.putAll(attributes); snsOk("SetEndpointAttributes", null) }
                ?: notFound
            else -> snsError(400, "Sender", "InvalidAction", "Could not find operation ${p["Action"]}")
        }
    }

    private fun snsOk(action: String, result: String?) = xml(200,
        "<${action}Response xmlns=\"$SNS_NS\">" + (result?.let { "<${action}Result>$it</${action}Result>" } ?: "") +
            "<ResponseMetadata><RequestId>${UUID.randomUUID()}</RequestId></ResponseMetadata></${action}Response>")

    private fun snsError(code: Int, type: String, error: String, message: String) = xml(code,
        "<ErrorResponse xmlns=\"$SNS_NS\"><Error><Type>$type</Type><Code>$error</Code><Message>${esc(message)}</Message>" +
            "</Error><RequestId>${UUID.randomUUID()}</RequestId></ErrorResponse>")

    private fun xml(code: Int, body: String) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "text/xml").setBody(body)

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun form(body: String): Map<String, String> = body.split("&").filter { it.contains("=") }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
    }

    private fun arn(base64: String) = String(Base64.getDecoder().decode(base64), Charsets.UTF_8)

    private fun href(path: String) = JsonObject().apply { addProperty("href", baseUrl + path) }

    private fun items(list: List<JsonElement>) =
        JsonObject().apply { add("items", JsonArray().apply { list.forEach { add(it) } }) }

    private fun parse(text: String): JsonObject = JsonParser.parseString(text).asJsonObject

    private fun json(e: JsonElement?, code: Int = 200): MockResponse =
        if (e == null) MockResponse().setResponseCode(404)
        else MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(e.toString())

    private fun JsonObject.str(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

    companion object {
        private const val SNS_NS = "http://sns.amazonaws.com/doc/2010-03-31/"
        private const val TRUST_PASSWORD = "stand-in"
    }
}
