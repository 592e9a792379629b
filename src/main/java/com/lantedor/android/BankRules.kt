/*
 * Decides whether an SMS body looks like a bank transaction notice, and derives a stable id for
 * it. matches rejects blank or over-long bodies and anything hitting otp or promotion. It then
 * normalizes the text and requires a trusted sender, a transaction keyword and an amount together.
 * id hashes the normalized sender with the other fields. Both go through normalizeSender, so
 * sender comparison and ids ignore case, spaces, hyphens and zero-width non-joiners.
 */
package com.lantedor.android

import java.security.MessageDigest

object BankRules {
  private val otp = Regex("\u0631\u0645\u0632.{0,16}(\u067e\u0648[\u06cc\u064a]\u0627|[\u06cc\u064a][\u06a9\u0643].?\u0628\u0627\u0631|\u062f\u0648\u0645)|[\u06a9\u0643]\u062f.{0,12}(\u0648\u0631\u0648\u062f|\u062a\u0627[\u06cc\u064a][\u06cc\u064a]\u062f|\u062a\u0623[\u06cc\u064a][\u06cc\u064a]\u062f|\u0641\u0639\u0627\u0644)|\\botp\\b", RegexOption.IGNORE_CASE)
  private val promotion = Regex("\u062c\u0627\u06cc\u0632\u0647|\u062c\u0627\u064a\u0632\u0647|\u0642\u0631\u0639\u0647|\u062a\u062e\u0641\u06cc\u0641|\u062a\u062e\u0641\u064a\u0641|\u062c\u0634\u0646\u0648\u0627\u0631\u0647")
  private val transaction = Regex("\u0628\u0631\u062f\u0627\u0634\u062a|\u0648\u0627\u0631\u06cc\u0632|\u0648\u0627\u0631\u064a\u0632|\u062e\u0631\u06cc\u062f|\u062e\u0631\u064a\u062f|\u067e\u0631\u062f\u0627\u062e\u062a|\u0627\u0646\u062a\u0642\u0627\u0644|\u067e\u0627\u06cc\u0627|\u0633\u0627\u062a\u0646\u0627|deposit|withdraw", RegexOption.IGNORE_CASE)
  /**
   * A leading digit from the listed ranges, then up to 32 more digits, separators, dots or
   * whitespace, then one of the listed words.
   */
  private val money = Regex("[0-9\u06f0-\u06f9\u0660-\u0669][0-9\u06f0-\u06f9\u0660-\u0669,\u060c\u066c.\\s]{0,32}(\u0631\u06cc\u0627\u0644|\u0631\u064a\u0627\u0644|\u062a\u0648\u0645\u0627\u0646|irr|rial)", RegexOption.IGNORE_CASE)
  private val bank = Regex("\u0628\u0627\u0646\u06a9|\u0628\u0627\u0646\u0643|bank|\u067e\u0627\u0633\u0627\u0631\u06af\u0627\u062f|\u067e\u0627\u0631\u0633\u06cc\u0627\u0646|\u067e\u0627\u0631\u0633\u064a\u0627\u0646|\u0645\u0644\u062a|\u0645\u0644\u06cc|\u0645\u0644\u064a|\u0633\u067e\u0647|\u0635\u0627\u062f\u0631\u0627\u062a|\u062a\u062c\u0627\u0631\u062a|\u0633\u0627\u0645\u0627\u0646|\u0627\u0642\u062a\u0635\u0627\u062f \u0646\u0648\u06cc\u0646|\u0627\u0642\u062a\u0635\u0627\u062f \u0646\u0648\u064a\u0646|\u0628\u0644\u0648\u0628\u0627\u0646\u06a9|\u0628\u0644\u0648 \u0628\u0627\u0646\u06a9", RegexOption.IGNORE_CASE)
  /**
   * A labelled number followed by a sign character counts as an amount even with no listed word
   * after it; this pattern has no IGNORE_CASE.
   */
  private val signedAmount = Regex("(?:\u0645\u0628\u0644\u063a|\u0627\u0646\u062a\u0642\u0627\u0644\u06cc|\u067e\u0627\u06cc\u0627|\u0633\u0627\u062a\u0646\u0627|\u0648\u0627\u0631\u06cc\u0632|\u0628\u0631\u062f\u0627\u0634\u062a)[\\s:\uff1a]*[0-9\u06f0-\u06f9\u0660-\u0669][0-9\u06f0-\u06f9\u0660-\u0669,\u060c\u066c.]*\\s*[+\u2212-]")
  /**
   * A labelled number without a sign; matches counts it only together with balance.
   */
  private val amountLabel = Regex("(?:\u0645\u0628\u0644\u063a|\u0648\u0627\u0631\u06cc\u0632|\u0628\u0631\u062f\u0627\u0634\u062a)[\\s:\uff1a]*[0-9\u06f0-\u06f9\u0660-\u0669][0-9\u06f0-\u06f9\u0660-\u0669,\u060c\u066c.]*")
  private val balance = Regex("\u0645\u0627\u0646\u062f\u0647|\u0645\u0648\u062c\u0648\u062f\u06cc|\u0645\u0648\u062c\u0648\u062f\u064a|balance", RegexOption.IGNORE_CASE)

  /**
   * For example " My-Bank 1" becomes "mybank1"; only plain spaces are removed, not tabs.
   */
  fun normalizeSender(sender: String): String = sender.trim().lowercase().replace(" ", "").replace("-", "").replace("\u200c", "")

  fun matches(sender: String, body: String, allowedSenders: Set<String> = emptySet()): Boolean {
    // The 5,000-character cap bounds regex work on oversized bodies.
    if (body.isBlank() || body.length > 5_000) return false
    // These exclusions run on the raw body and override everything else, so a match here drops the
    // message even from an allowed sender.
    if (otp.containsMatchIn(body) || promotion.containsMatchIn(body)) return false
    // Unify zero-width non-joiner and Arabic yeh/kaf with their Persian forms
    val text = body.replace('\u200c', ' ').replace('\u064a', '\u06cc').replace('\u0643', '\u06a9')
    // With no allow-list, trust comes from the bank pattern in the text or the raw sender. With
    // one, only an exact normalized sender match counts, and the body is not consulted.
    val trusted = when {
      allowedSenders.isEmpty() -> bank.containsMatchIn(text) || bank.containsMatchIn(sender)
      else -> allowedSenders.map(::normalizeSender).contains(normalizeSender(sender))
    }
    // Any one of the three amount forms is enough.
    val hasAmount = money.containsMatchIn(text) || signedAmount.containsMatchIn(text) || (amountLabel.containsMatchIn(text) && balance.containsMatchIn(text))
    return trusted && transaction.containsMatchIn(text) && hasAmount
  }

  // Stable message id: SHA-256 hex of sender, timestamp, subscription and body
  fun id(sender: String, body: String, timestamp: Long, subscription: Int): String {
    // NUL separators keep adjacent fields from running together, so "a"+"12" and "a1"+"2" hash
    // differently; toByteArray encodes as UTF-8.
    val bytes = MessageDigest.getInstance("SHA-256").digest("${normalizeSender(sender)}\u0000$timestamp\u0000$subscription\u0000$body".toByteArray())
    // Each byte becomes two lowercase hex digits, giving a 64-character id; a negative Byte is
    // printed as its unsigned value.
    return bytes.joinToString("") { "%02x".format(it) }
  }
}
