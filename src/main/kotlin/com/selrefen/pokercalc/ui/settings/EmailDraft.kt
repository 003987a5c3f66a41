package com.selrefen.pokercalc.ui.settings

import java.net.URLEncoder

/** A mail to hand to the platform's mail client: recipient, subject and body. */
data class EmailDraft(val to: String, val subject: String, val body: String)

/**
 * The draft as a `mailto:` address. Subject and body are percent-encoded, with spaces as `%20`
 * (mail clients show a `+` literally).
 */
fun mailtoUri(draft: EmailDraft): String {
    fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20")
    return "mailto:${draft.to}?subject=${enc(draft.subject)}&body=${enc(draft.body)}"
}

/** The support mail's body: room to write first, then the app version and platform. */
fun supportBody(version: String, platform: String): String = "\n\n--\nPokerCalc $version\n$platform"
