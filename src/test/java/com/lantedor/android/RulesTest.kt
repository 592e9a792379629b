/*
 * Checks the pure rules behind SMS capture and the web view: bank-message matching with sender
 * allow-lists, vetoes and size limits, stable message ids, how sender lists are parsed and tied to
 * an owner, and which URLs count as the trusted site.
 */
package com.lantedor.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
  @Test fun bankRulesTrustAmountsAndVetoes() {
    // Without an allow-list a bank word in the text or the sender is enough; with one, only the sender counts.
    assertTrue(BankRules.matches("98300", "بانک ملت برداشت ۱۲۰,۰۰۰ ریال"))
    assertTrue(BankRules.matches("Bank", "برداشت ۱۲۰,۰۰۰ ریال"))
    assertFalse(BankRules.matches("98300", "برداشت ۱۲۰,۰۰۰ ریال"))
    // Senders are compared after trimming, lowercasing and dropping punctuation, so " My Bank-1 "
    // matches "mybank1".
    assertTrue(BankRules.matches(" My Bank-1 ", "برداشت ۱۲۰,۰۰۰ ریال", setOf("mybank1")))
    assertFalse(BankRules.matches("98300", "بانک ملت برداشت ۱۲۰,۰۰۰ ریال", setOf("mybank1")))
    // Arabic yeh and kaf count as their Persian forms.
    assertTrue(BankRules.matches("98300", "بانك ملت واريز ۱۲۰,۰۰۰ ريال"))
    // A labelled number is an amount only beside a balance word, or with a sign.
    assertFalse(BankRules.matches("98300", "بانک ملت برداشت: ۵۰۰۰"))
    assertTrue(BankRules.matches("98300", "بانک ملت برداشت: ۵۰۰۰ مانده: ۹۰۰۰"))
    assertTrue(BankRules.matches("98300", "بانک ملت برداشت: ۵۰۰۰-"))
    // The same kind of message fails when 40 spaces separate the number from the final word.
    assertFalse(BankRules.matches("98300", "بانک ملت برداشت ۱" + " ".repeat(40) + "ریال"))
    // OTP and promotion words veto, as do blank and oversized bodies.
    assertFalse(BankRules.matches("98300", "بانک ملت رمز دوم برداشت ۱۲۰,۰۰۰ ریال"))
    assertFalse(BankRules.matches("98300", "بانک ملت کد تایید برداشت ۱۲۰,۰۰۰ ریال"))
    assertFalse(BankRules.matches("98300", "بانك ملت كد تاييد خريد ۱۲۰,۰۰۰ ريال"))
    assertFalse(BankRules.matches("98300", "Bank OTP: withdraw 120,000 rial"))
    assertFalse(BankRules.matches("98300", "بانک ملت جايزه برداشت ۱۲۰,۰۰۰ ریال"))
    assertFalse(BankRules.matches("98300", " "))
    // A body that passes on its own is rejected once padded to 5,001 characters.
    assertFalse(BankRules.matches("98300", "بانک ملت برداشت ۱۲۰,۰۰۰ ریال".padEnd(5_001)))
  }

  @Test fun messageIdsAreStable() {
    // Ids are 64 lowercase hex digits over the normalised sender, the exact body and both numbers.
    // A different last number or a change of case in the body changes the id.
    val id = BankRules.id(" My Bank-1 ", "body", 1_000, 2)
    assertTrue(id.matches(Regex("[0-9a-f]{64}")))
    assertEquals(id, BankRules.id("mybank1", "body", 1_000, 2))
    assertNotEquals(id, BankRules.id("mybank1", "body", 1_000, 1))
    assertNotEquals(id, BankRules.id("mybank1", "Body", 1_000, 2))
  }

  @Test fun smsSettingsSendersBelongToTheirOwner() {
    val context = RuntimeEnvironment.getApplication()
    // Commas, the Arabic comma and newlines all separate senders; blanks are dropped and repeats
    // merged.
    SmsSettings.setSenders(context, "a, b\n\nb،c")
    assertEquals(setOf("a", "b", "c"), SmsSettings.senders(context))
    // Activating owner 3 after another owner clears the list. Activating the same owner again
    // keeps senders set in between, and leaves capture enabled.
    SmsSettings.activate(context, 3)
    assertEquals(setOf<String>(), SmsSettings.senders(context))
    SmsSettings.setSenders(context, "a")
    SmsSettings.activate(context, 3)
    assertEquals(SmsSettings.Receiving(true, 3, setOf("a")), SmsSettings.receiving(context))
  }

  @Test fun onlyTheTrustedSiteIsAccepted() {
    assertTrue(TrustedSite.accepts("https://app.trusted.example/debts?x=1"))
    // Scheme and host match regardless of case, and an explicit port 443 is accepted.
    assertTrue(TrustedSite.accepts("HTTPS://APP.TRUSTED.EXAMPLE:443/"))
    // Rejected are null, plain http, another port, user info, a host that only starts with the
    // trusted one, the trusted host in a path, and a broken percent escape.
    for (link in listOf(null, "http://app.trusted.example/", "https://app.trusted.example:8443/", "https://user@app.trusted.example/",
        "https://app.trusted.example.evil.example/", "https://evil.example/app.trusted.example", "https://app.trusted.example/%")) {
      assertFalse(link, TrustedSite.accepts(link))
    }
  }
}
