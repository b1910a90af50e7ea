/*
 * The start's driver (run by stubs/start): starts the stand-ins, creates MainActivity under
 * Robolectric and plays the page and the device's user through Device. It reads lines from
 * standard input until it ends, one at a time:
 *   METHOD [json args]   a bridge call: `call` for the page's methods (GetBranding []), or the
 *                        bridge function of that name (openExternal ["https://…"]);
 *   tile | bot | resume | back | restart
 *                        tap the tile, send the copied login command to the bot, resume the app,
 *                        press back, create the activity again;
 *   press LABEL | notify LABEL
 *                        press that button on the dialog shown last, or that action on the
 *                        app's notification;
 *   phone NAME | expire  another phone signs in to the account; the cabinet's access tokens run out;
 *   maintenance [names]  the control stub's maintenance list; wait MS  let time pass.
 * As the page does, a call may carry values from earlier replies: {a.0.b} stands for that path in
 * the newest reply that has it (inside its data when it is a result object), e.g. {token}.
 * It prints each reply, event, opened activity and notification as one line.
 */
package com.gallerio.mobile.stubs

import android.webkit.JavascriptInterface
import com.gallerio.mobile.MainActivity
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DriverSession {
    @Test
    fun run() {
        val device = Device { println(it) }
        device.open()
        device.settle()
        val functions = MainActivity.Bridge::class.java.methods
            .filter { it.isAnnotationPresent(JavascriptInterface::class.java) && it.name != "call" }
            .associateBy { it.name }
        System.`in`.bufferedReader().lineSequence().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            val name = line.substringBefore(' ')
            val rest = Regex("""\{([A-Za-z0-9_.]+)\}""").replace(line.substringAfter(' ', "").trim()) { match ->
                device.replies.values.reversed().firstNotNullOfOrNull { resolve(it, match.groupValues[1]) }?.toString() ?: match.value
            }
            println("> $line")
            runCatching {
                when (name) {
                    "tile" -> device.tapTile()
                    "bot" -> device.sendLoginCommandToBot()
                    "resume" -> device.resume()
                    "back" -> device.back()
                    "restart" -> device.open()
                    "wait" -> device.settle(rest.toLong())
                    "press" -> device.press(rest)
                    "notify" -> device.pressNotification(rest)
                    "phone" -> println("phone ${Stubs.cabinet.signInPhone(rest).name} signed in")
                    "expire" -> Stubs.cabinet.expireAccessTokens().also { println("access tokens expired") }
                    "maintenance" -> synchronized(Stubs.control) {
                        Stubs.control.maintenanceNames.clear()
                        JSONArray(rest.ifEmpty { "[]" }).let { list -> (0 until list.length()).forEach { Stubs.control.maintenanceNames += list.getString(it) } }
                    }
                    else -> {
                        val args = JSONArray(rest.ifEmpty { "[]" })
                        val function = functions[name]
                        if (function == null) {
                            device.call(name, *(0 until args.length()).map { args.opt(it) }.toTypedArray())
                        } else {
                            val values = function.parameterTypes.mapIndexed { i, type -> if (type == Boolean::class.javaPrimitiveType) args.getBoolean(i) else args.getString(i) }
                            function.invoke(device.bridge, *values.toTypedArray())?.let { println("return $name $it") }
                        }
                    }
                }
                device.settle()
            }.onFailure { println("error ${it.message ?: it}") }
        }
        device.settle()
        device.close()
    }
}

private fun resolve(reply: Any?, path: String): Any? {
    val start = (reply as? JSONObject)?.takeIf { it.has("ok") }?.opt("data") ?: reply
    return path.split('.').fold(start) { value, key ->
        when (value) {
            is JSONObject -> value.opt(key)
            is JSONArray -> key.toIntOrNull()?.let(value::opt)
            else -> null
        }
    }?.takeIf { it != JSONObject.NULL }
}

fun main() {
    val result = JUnitCore().run(Request.method(DriverSession::class.java, "run"))
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
