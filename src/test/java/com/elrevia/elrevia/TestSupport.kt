package com.elrevia.elrevia

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.PicassoProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * Robolectric makes App anew for every test but keeps one JVM: each test ends here as its process
 * would, so that the next App.onCreate initialises Parse, its Facebook utils and EventBus afresh.
 */
abstract class AppTest {
    @After
    fun endProcess() {
        val parse = Class.forName("com.parse.ParseCorePlugins")
        parse.getDeclaredMethod("reset").apply { isAccessible = true }
                .invoke(parse.getDeclaredMethod("getInstance").apply { isAccessible = true }.invoke(null))
        Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset").apply { isAccessible = true }.invoke(null)
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    }
}

/** The topmost shown view under this one whose text is [text], as a person finds a button. */
fun View.withText(text: String): View = descendants().last { it is TextView && it.text.toString() == text && it.isShown }

fun View.descendants(): Sequence<View> = sequence {
    yield(this@descendants)
    if (this@descendants is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).descendants())
}

/** Taps the text (its clickable view, as a touch would) and lets a second of frames pass; Robolectric draws nothing, so each frame runs computeScroll. */
fun Activity.tap(text: String) {
    var view = window.decorView.withText(text)
    while (!view.isClickable) view = view.parent as View
    view.performClick()
    repeat(60) {
        window.decorView.descendants().forEach { it.computeScroll() }
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
    }
}

/** Whether Picasso has put a loaded picture into the view, rather than its placeholder. */
fun ImageView.isLoaded() = drawable?.javaClass?.simpleName == "PicassoDrawable"

fun loaded(image: ImageView) = waitFor { image.isLoaded() }

/** Lets time pass on the main looper, as on the device, until [done] holds; the backend answers on other threads. */
fun waitFor(seconds: Long = 15, done: () -> Boolean) {
    val end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos()
    while (!done()) {
        check(System.nanoTime() < end) { "timed out" }
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        Thread.sleep(20)
    }
}

/**
 * The tests' own data, put on the backend with the master key as an editor would; the app itself
 * only reads these classes.
 */
object Backend {
    private const val URL = "http://localhost:1337/parse/"
    private val client = OkHttpClient()

    private fun call(method: String, path: String, body: RequestBody?): JSONObject {
        val request = Request.Builder().url(URL + path).method(method, body)
                .header("X-Parse-Application-Id", "elrevia")
                .header("X-Parse-Master-Key", "elrevia-master-key")
                .build()
        client.newCall(request).execute().use { response ->
            val text = response.body!!.string()
            check(response.isSuccessful) { "$method $path: $text" }
            return JSONObject(text)
        }
    }

    /**
     * Deletes every object the tests make, so each test starts from an empty backend and no user,
     * and creates Picasso's provider, as Android would from the manifest.
     */
    fun reset() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        for (className in listOf("City", "Item", "KeyPiece", "List", "_Session", "_User")) {
            call("DELETE", "purge/$className", null)
        }
    }

    /** Ends every session on the server, as when they expire: the app's user keeps a token that no longer works. */
    fun endSessions() = call("DELETE", "purge/_Session", null)

    fun create(className: String, vararg fields: Pair<String, Any?>): String =
            call("POST", "classes/$className", JSONObject(mapOf(*fields)).toString()
                    .toRequestBody("application/json".toMediaType())).getString("objectId")

    fun get(className: String, objectId: String): JSONObject = call("GET", "classes/$className/$objectId", null)

    fun find(className: String): List<JSONObject> =
            call("GET", "classes/$className", null).getJSONArray("results").let { all -> List(all.length()) { all.getJSONObject(it) } }

    /** A user who signed up earlier; [email] is the username, "secret" the password. */
    fun user(email: String, vararg fields: Pair<String, Any?>): String =
            create("_User", "username" to email, "email" to email, "password" to "secret", *fields)

    fun file(name: String): JSONObject {
        val png = File("src/main/res/drawable/list_placeholder.png").readBytes()
        val saved = call("POST", "files/$name", png.toRequestBody("image/png".toMediaType()))
        return JSONObject(mapOf("__type" to "File", "name" to saved.getString("name")))
    }

    fun pointer(className: String, objectId: String) =
            JSONObject(mapOf("__type" to "Pointer", "className" to className, "objectId" to objectId))
}

/** Opens the activity that this one started, as Android would. */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> Activity.opened(): ActivityController<T> {
    val intent = shadowOf(this).nextStartedActivity
    return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent)
}

/** Starts the app as Android does: the launcher's activity from the manifest. */
fun launchApp(splash: Boolean = false): ActivityController<CityListActivity> {
    App.instance.firstLaunch = splash
    val context = RuntimeEnvironment.getApplication()
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    return Robolectric.buildActivity(CityListActivity::class.java, intent)
}
