package com.ns.tally.ui

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ns.tally.Backend
import com.ns.tally.data.repo.objects
import com.ns.tally.stub.StubServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NsViewModelTest {
    private val stub = StubServer()
    private val server = "http://127.0.0.1:${stub.start()}"
    private val vm = NsViewModel(ApplicationProvider.getApplicationContext<Application>())

    @After fun stop() = stub.stop()

    private fun until(condition: (NsState) -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition(vm.state.value)) return
            Thread.sleep(25)
        }
        error("state never came: ${vm.state.value}")
    }

    @Test
    fun aSessionRevokedElsewhereSignsOutOnTheNextCall() {
        val other = Backend(server).login("di@example.com", "secret-1", register = true)
        other.call("/books", "POST", JSONObject().put("name", "家庭"))
        vm.signIn("di@example.com", "secret-1", server, register = false)
        until { it.data.json != null }
        val mine = JSONArray(other.call("/auth/sessions")).objects().first { !it.getBoolean("current") }.getString("id")
        other.call("/auth/sessions/$mine", "DELETE")
        vm.month(-1)
        until { !it.signedIn }
        assertEquals("登录已失效，请重新登录", vm.state.value.message)
    }
}
