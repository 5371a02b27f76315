/*
 * Adds typing and a layout pass before each tap on top of ComposeScreen, then tests emergency
 * contacts end to end through the Triggers tab, and at the data level which edits undo an
 * approval. The UI test registers an "isms" binder so SmsManager can split and record a test text.
 * Teardown removes that binder, clears TelephonyManager's cached handle and clears the backend key
 * property that one approval case sets.
 */
package com.fenvobex.pocketguard

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers
import com.android.internal.telephony.ISms

/**
 * What ComposeScreen lacks: typing, and a layout pass before each tap (Robolectric doesn't draw, and Compose lays out
 * a changed part of a fixed-size root only when it draws, so a tap would aim at where things were).
 */
@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
internal class Fingers(private val screen: ComposeScreen) {
    // Frames come at their vsync time: left running, Home's endless animation never lets the looper idle.
    init { ShadowChoreographer.setPaused(true) }

    fun tap(text: String) {
        screen.idle()
        // Every attached root is laid out, dialogs included, so the bounds that tap aims at are
        // current.
        screen.attached().forEach { it.measureAndLayoutForTest() }
        screen.tap(text)
        screen.idle(60) // a dialog takes a few frames to show
    }

    /** Types into the text field labelled [label]. */
    fun type(label: String, text: String) {
        // Roots are searched newest first, and the first node with a SetText action and a
        // descendant whose text equals the label exactly is used; throws when none matches.
        val field = screen.attached().reversed().flatMap { screen.nodes(it) }.first { n ->
            n.config.getOrNull(SemanticsActions.SetText) != null && screen.nodes(n).any { c ->
                c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label }
            }
        }
        // Calling the SetText action replaces the whole field content in one step rather than
        // typing key by key.
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        screen.idle()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h4000dp")
class ContactsTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)

    @After fun reset() {
        TestPhone.close()
        System.clearProperty(BACKEND_KEY)
        // Both the binder map and the cached ISms are static, so without this they would carry
        // into other tests.
        ReflectionHelpers.getStaticField<MutableMap<String, *>>(ShadowServiceManager::class.java, "binderServices").remove("isms")
        ReflectionHelpers.setStaticField(TelephonyManager::class.java, "sISms", null)
    }

    /** J10 through the Triggers tab: name, add, language, approve with its permissions, test SMS, edit, banner, remove. */
    @Test fun contactsAreAddedApprovedTestedAndReapproved() {
        // Robolectric has no SMS service, without which SmsManager can't split a text: one that answers nothing.
        ShadowServiceManager.addBinderService("isms", ISms::class.java, Proxy.newProxyInstance(ISms::class.java.classLoader,
            arrayOf(ISms::class.java)) { _, m, _ -> if (m.name == "asBinder") Binder() else ReflectionHelpers.defaultValueForType(m.returnType.name) } as ISms)
        Prefs.setOnboarded(app, true)
        val screen = ComposeScreen()
        val fingers = Fingers(screen)
        // Opened on the Triggers tab: Home's endless animation never lets setup()'s idle end.
        val activity = TestPhone.open(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_TAB, "triggers")).get()
        screen.idle()
        // Until an owner name is entered, the tab asks for one; the message lists every text on
        // screen if the check fails.
        assertTrue(screen.texts().toString(), screen.shows(s(R.string.contacts_need_name)))

        fingers.type(s(R.string.contacts_name), "Rahim")
        fingers.tap(s(R.string.contacts_add_number))
        fingers.type(s(R.string.contacts_contact_name), "Amma")
        fingers.type(s(R.string.contacts_number), "+880 1711-000000")
        fingers.tap(s(R.string.contacts_add))
        // The stored number keeps its formatting, and the email defaults to empty.
        assertEquals(listOf(EmergencyContact("Amma", "+880 1711-000000", "")), EmergencyContacts.list(app))
        assertEquals("Rahim", EmergencyContacts.ownerName(app))
        assertTrue(screen.shows(s(R.string.contacts_not_approved)))
        assertTrue(screen.shows("EMERGENCY: Rahim needs help"))

        // Switching the SMS language changes the preview text.
        fingers.tap(s(R.string.sms_banglish))
        assertTrue(screen.shows("JORURI: Rahim bipode achen"))
        assertFalse(screen.shows("EMERGENCY: Rahim"))

        // Approve: the consent dialog, then the disclosed location and SMS request.
        fingers.tap(s(R.string.contacts_approve))
        assertTrue(screen.shows(s(R.string.contacts_confirm_title)))
        // The second tap on the same label hits the dialog's button, because tap searches the
        // newest root first.
        fingers.tap(s(R.string.contacts_approve))
        assertTrue(EmergencyContacts.approved(app))
        assertTrue(screen.shows(s(R.string.disclose_location_sms)))
        fingers.tap("OK")
        // The request made behind the disclosure is granted, and its result is delivered by hand,
        // since no system dialog runs here.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(setOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.SEND_SMS), asked.requestedPermissions.toSet())
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        screen.idle()
        assertTrue(screen.shows(s(R.string.contacts_approved)))
        assertFalse(screen.shows(s(R.string.contacts_allow_location)))

        fingers.tap(s(R.string.contacts_test))
        val sent = shadowOf(activity.getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams
        // The address is sent with spaces and hyphens stripped and the leading plus kept. The body
        // starts with the Banglish test text because the language was switched earlier.
        assertEquals("+8801711000000", sent.destinationAddress)
        assertTrue(sent.parts.joinToString(""), sent.parts.joinToString("").startsWith(s(R.string.alert_text_test_banglish)))

        // An edit of the number needs a new approval, shown on Home.
        fingers.tap("Amma")
        assertTrue(screen.shows(s(R.string.contacts_edit)))
        fingers.type(s(R.string.contacts_number), "+880 1711-000001")
        fingers.tap(s(R.string.contacts_save))
        assertEquals("+880 1711-000001", EmergencyContacts.list(app).single().phone)
        // Changing the number drops the approval, and Home then reports alerts as off.
        assertTrue(screen.shows(s(R.string.contacts_not_approved)))
        fingers.tap(s(R.string.nav_home))
        assertTrue(screen.shows(s(R.string.home_alerts_off)))

        fingers.tap(s(R.string.triggers_title))
        // The first tap opens a confirm dialog that names the contact, and the second removes it.
        fingers.tap(s(R.string.contacts_remove))
        assertTrue(screen.shows(s(R.string.contacts_remove_who, "Amma")))
        fingers.tap(s(R.string.contacts_remove))
        assertEquals(emptyList<EmergencyContact>(), EmergencyContacts.list(app))
        assertFalse(screen.shows("Amma"))
    }

    /** What invalidates an approval (any channel, name, wording, mode) and what doesn't (formatting, re-saving). */
    @Test fun approvalFingerprint() {
        // The mixed-case email with a trailing space, and later the owner name with surrounding
        // spaces, test that approval ignores case and outer spaces.
        val amma = EmergencyContact("Amma", "+880 1711-000000", "Amma@Example.com ")
        EmergencyContacts.save(app, listOf(amma))
        // A list that was never approved does not count as needing re-approval.
        assertFalse(EmergencyContacts.needsReapproval(app))
        EmergencyContacts.approve(app)
        // Without an owner name, approve has no effect.
        assertFalse("no owner name", EmergencyContacts.approved(app))
        EmergencyContacts.setOwnerName(app, " Rahim ")
        EmergencyContacts.approve(app)
        assertTrue(EmergencyContacts.approved(app))

        // Same channels written differently, or saved again, keep the approval.
        EmergencyContacts.save(app, listOf(amma.copy(phone = "+8801711000000", email = "amma@example.com")))
        assertTrue(EmergencyContacts.approved(app))

        val changes = listOf<() -> Unit>(
            { EmergencyContacts.save(app, listOf(amma.copy(phone = "+880 1711-000009"))) },
            { EmergencyContacts.save(app, listOf(amma.copy(email = "other@example.com"))) },
            { EmergencyContacts.save(app, listOf(amma.copy(name = "Ammu"))) },
            { EmergencyContacts.save(app, listOf(amma, EmergencyContact("Baba", "01711000002"))) },
            { EmergencyContacts.setOwnerName(app, "Karim") },
            { EmergencyContacts.setSmsLanguage(app, EmergencyContacts.SmsLanguage.BANGLISH) },
            { System.setProperty(BACKEND_KEY, "key") }, // live mode on: the texts carry a live link
        )
        // Each round restores the same approved state (no backend key, one contact, owner name,
        // English) and then applies exactly one change, so the index in the message names the
        // change that failed.
        for ((i, change) in changes.withIndex()) {
            System.clearProperty(BACKEND_KEY)
            EmergencyContacts.save(app, listOf(amma))
            EmergencyContacts.setOwnerName(app, "Rahim")
            EmergencyContacts.setSmsLanguage(app, EmergencyContacts.SmsLanguage.ENGLISH)
            EmergencyContacts.approve(app)
            change()
            assertFalse("change $i", EmergencyContacts.approved(app))
            assertTrue("change $i", EmergencyContacts.needsReapproval(app))
        }
        // Unreachable contacts can't be approved.
        EmergencyContacts.save(app, listOf(EmergencyContact("Amma", "12345")))
        // A contact with only this short number and no email cannot be approved.
        EmergencyContacts.approve(app)
        assertFalse(EmergencyContacts.approved(app))
    }

    /**
     * A JVM system property: setting it turns on live mode in one change, and teardown clears it.
     */
    private companion object { const val BACKEND_KEY = "pocketguard.backend.key" }
}
