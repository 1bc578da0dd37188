package com.solmetix.app

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * HeirloomKey — verifies a license key fully OFFLINE.
 *
 * The public key is baked in; only the holder of the private key can make a
 * valid license, so nothing inside this app can be abused to make free keys.
 *
 * A wrong/incomplete/self-made key is rejected before any of its payload
 * fields are read.
 *
 * The signature check is Ed25519 (RFC 8032) verification, implemented here
 * without relying on a platform crypto provider.
 * The cancellation and expiry checks run only after the key has passed its
 * signature check.
 */
object HeirloomKey {

    // ── PUBLIC BINDING CONSTANTS ──────────────────────────────────────────
    const val PUBLIC_KEY_HEX = "da5caf412925a3efeea433615fa1f6cbb8151c4a6881644465b26afb22a8a231"
    const val SOLMETIX = 6          // this app's product code
    const val TRIAL_DAYS = 30

    // Valid license numbers whose keys are found to be bad (cancelled).
    private val CANCELLED = setOf(1001L, 1002L, 1003L, 1004L)

    // ── TABLES ─────────────────────────────────────────────────────────────
    private val PREFIXES = mapOf(1 to "CI1", 2 to "HT1", 3 to "HH1",
                                 4 to "SE1", 5 to "FA1", 6 to "HP1")
    private val NAMES = mapOf(1 to "Consign It", 2 to "Heirloom Tax",
                              3 to "Heirloom Help", 4 to "Simple Expense Tracking",
                              5 to "The Family Adventure", 6 to "SolmeTix")

    private const val B32 = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    // Signed context: this text followed by a single zero byte.
    private val CONTEXT = "Brightfield Goods Co. / Consign It license v1".toByteArray(Charsets.UTF_8) + byteArrayOf(0)

    /** Today as days since 2000-01-01, in the device's local time zone. */
    fun todayDays(): Int {
        val now = System.currentTimeMillis()
        // Adding the zone offset before dividing makes the day roll over at local midnight.
        // floorDiv rounds times before 1970 down rather than toward zero.
        val localDays = Math.floorDiv(now + TimeZone.getDefault().getOffset(now), 86_400_000L)
        // 10957 is the day count from 1970-01-01 to 2000-01-01 (30 × 365 + 7 leap days).
        return (localDays - 10957).toInt()
    }

    /** Turn a date (as days since 2000-01-01) back into readable text. */
    fun dateText(days: Int): String {
        // UTC here because the day number is already local; a local zone could shift the shown
        // date by one.
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        cal.timeInMillis = (days + 10957L) * 86_400_000L
        val months = arrayOf("January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December")
        // Calendar.MONTH is 0-based, so it indexes the array directly.
        return "${months[cal.get(Calendar.MONTH)]} ${cal.get(Calendar.DAY_OF_MONTH)}, ${cal.get(Calendar.YEAR)}"
    }

    /** One read: already-checked fields. ok == false means the key was refused. */
    data class License(
        val ok: Boolean,
        val error: String = "",
        val number: Long = 0,
        val licensedTo: String = "",
        val issuedDays: Int = 0,
        val expiresDays: Int = 0,   // 0 = never expires
        val key: String = ""        // the normalized, canonical key text
    )

    /**
     * Check a key for this app. The key text may contain ANYTHING else around it —
     * the routine finds the part that looks like a license key and reads only that.
     */
    fun read(
        text: String,
        product: Int = SOLMETIX,
        today: Int = todayDays(),
        publicKeyHex: String = PUBLIC_KEY_HEX
    ): License {
        /**
         * getValue throws for a product code missing from either table.
         */
        val pre = PREFIXES.getValue(product)
        val name = NAMES.getValue(product)

        /**
         * The lookbehind stops the prefix matching inside a longer word. The group takes every
         * following letter, digit, dash or space, so bytes past the signature are decoded but
         * never used.
         */
        val m = Regex("(?<![0-9A-Za-z])$pre[-\\s]+([0-9A-Za-z\\-\\s]*)",
            RegexOption.IGNORE_CASE).find(text)
        if (m == null) {
            // Reached only when this app's prefix is absent; it looks for another product's prefix
            // to give a more specific message.
            val other = PREFIXES.entries.firstOrNull { (p, x) ->
                p != product && Regex("(?<![0-9A-Za-z])$x-[0-9A-Za-z]",
                    RegexOption.IGNORE_CASE).containsMatchIn(text)
            }
            return License(false, if (other != null)
                "That license key is for ${NAMES[other.key]}, not $name."
            else
                "That doesn't look like a $name license key. A license key starts with \"$pre-\".")
        }

        // ── decode (strictly verifying, with the I/L->1 and O->0 tolerance) ──
        val body = Regex("[-\\s]").replace(m.groupValues[1], "").uppercase(Locale.ROOT)
        val raw = ByteArrayOutputStream()
        var acc = 0; var bits = 0
        for (ch in body) {
            val v = when (ch) {
                'I', 'L' -> 1
                'O' -> 0
                else -> B32.indexOf(ch)
            }
            // An unknown character rejects the whole key, even one in trailing text after the key.
            if (v < 0) return License(false, "That license key contains a character that isn't part of any license key. Please check it and try again.")
            // Each character adds 5 bits; a byte is emitted once 8 are pending. Masking leaves
            // fewer than 8 bits in acc, so it never overflows. Leftover bits at the end are
            // dropped.
            acc = (acc shl 5) or v; bits += 5
            if (bits >= 8) { bits -= 8; raw.write((acc shr bits) and 0xFF); acc = acc and ((1 shl bits) - 1) }
        }
        val r = raw.toByteArray()

        // ── check the KEY (signature) FIRST — before reading any of its content ──
        if (r.size < 12 + 65) return License(false, "That license key is incomplete - part of it may be missing. Please paste the whole key.")
        /**
         * Byte 12 is the name length, so the payload is 13 to 268 bytes.
         */
        val payloadLen = 13 + (r[12].toInt() and 0xFF)
        if (r.size < payloadLen + 64) return License(false, "That license key is incomplete - part of it may be missing.")
        val payload = r.copyOfRange(0, payloadLen)
        val sig = r.copyOfRange(payloadLen, payloadLen + 64)

        // The exact canonical key text = first ceil((payloadLen+64)*8/5) key chars.
        val key = pre + "-" + body.substring(0, ((payloadLen + 64) * 8 + 4) / 5)

        /**
         * The signed message is the context bytes followed by the payload, so a signature made
         * over a different context fails here.
         */
        if (!Ed25519.verify(hex(publicKeyHex), CONTEXT + payload, sig))
            return License(false, "That license key isn't valid. It may have been typed incorrectly - please paste it exactly as it was sent.")

        // It is genuinely ours now — safe to read its contents.
        if (payload[0].toInt() and 0xFF != 1 || (payload[1].toInt() and 0xFF) != product) {
            val msg = if (payload[0].toInt() and 0xFF == 1)
                "That license key is for ${NAMES[payload[1].toInt() and 0xFF] ?: "a different program"}, not $name."
            else "That license key is for a different product or version."
            return License(false, msg)
        }

        /**
         * Bytes 2–5 are a big-endian unsigned number; Long keeps values above 2^31 positive. For
         * example, 00 00 03 E9 gives 1001.
         */
        val number = payload[2].toLong() and 0xFF shl 24 or
                     (payload[3].toLong() and 0xFF shl 16) or
                     (payload[4].toLong() and 0xFF shl 8) or
                     (payload[5].toLong() and 0xFF)
        /**
         * Dates are 16-bit big-endian day counts since 2000-01-01 (0 to 65535).
         */
        val lic = License(true,
            number = number,
            licensedTo = String(payload, 13, payloadLen - 13, Charsets.UTF_8),
            issuedDays = (payload[6].toInt() and 0xFF shl 8) or (payload[7].toInt() and 0xFF),
            expiresDays = (payload[8].toInt() and 0xFF shl 8) or (payload[9].toInt() and 0xFF),
            key = key)

        /**
         * Cancellation is checked before expiry, so a key that is both reports cancelled. copy
         * keeps the fields for display.
         */
        if (number in CANCELLED)
            return lic.copy(ok = false, error = "License #$number has been cancelled. Please contact Brightfield Goods Co.")
        /**
         * The expiry day itself is still accepted; only later days fail.
         */
        if (lic.expiresDays != 0 && today > lic.expiresDays)
            return lic.copy(ok = false, error = "This license expired on ${dateText(lic.expiresDays)}. Please contact Brightfield Goods Co. for a new license key - call or text (555) 010-0147.")
        return lic
    }

    /**
     * Two hex characters per byte; a trailing odd character is ignored, and a non-hex pair throws.
     */
    private fun hex(s: String): ByteArray =
        ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    // ── SELF-CONTAINED ED25519 (RFC 8032) — verification only ─────────────
    /**
     * Minimal Edwards-curve verification over edwards25519 using extended
     * coordinates.
     */
    object Ed25519 {
        private val TWO = BigInteger.valueOf(2)
        private val P = TWO.pow(255) - BigInteger.valueOf(19)
        /**
         * Q is the order of the base-point subgroup; signature scalars must be below it.
         */
        private val Q = TWO.pow(252) + BigInteger("27742317777372353535851937790883648493")
        /**
         * D = −121665/121666 mod P, with the inverse taken as x^(P−2).
         */
        private val D = (BigInteger.valueOf(-121665) *
            BigInteger.valueOf(121666).modPow(P - TWO, P)).mod(P)
        /**
         * A square root of −1 mod P, used in recoverX.
         */
        private val SQRT_M1 = TWO.modPow((P - BigInteger.ONE) / BigInteger.valueOf(4), P)

        // Extended coordinates: point = (X, Y, Z, T), T = X*Y/Z.
        private fun add(p: Array<BigInteger>, q: Array<BigInteger>): Array<BigInteger> {
            // Unified addition (curve a = −1); it also handles p == q, which mul relies on for
            // doubling.
            val a = ((p[1] - p[0]) * (q[1] - q[0])).mod(P)
            val b = ((p[1] + p[0]) * (q[1] + q[0])).mod(P)
            val c = (TWO * p[3] * q[3] * D).mod(P)
            val d = (TWO * p[2] * q[2]).mod(P)
            val e = b - a; val f = d - c; val g = d + c; val h = b + a
            return arrayOf((e * f).mod(P), (g * h).mod(P), (f * g).mod(P), (e * h).mod(P))
        }

        private fun mul(scalar: BigInteger, point: Array<BigInteger>): Array<BigInteger> {
            // Identity point (0, 1, 1, 0); a zero scalar returns it unchanged.
            var q = arrayOf(BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO)
            var p = point; var n = scalar
            while (n.signum() > 0) {
                if (n.testBit(0)) q = add(q, p)
                p = add(p, p); n = n shr 1
            }
            return q
        }

        private fun equal(p: Array<BigInteger>, q: Array<BigInteger>): Boolean {
            // Compares X/Z and Y/Z by cross-multiplying, avoiding an inversion.
            return (p[0] * q[2] - q[0] * p[2]).mod(P).signum() == 0 &&
                   (p[1] * q[2] - q[1] * p[2]).mod(P).signum() == 0
        }

        private fun recoverX(y: BigInteger, sign: Int): BigInteger? {
            if (y >= P) return null
            // x² = (y² − 1) / (d·y² + 1).
            val x2 = ((y * y - BigInteger.ONE) * (D * y * y + BigInteger.ONE).modPow(P - TWO, P)).mod(P)
            // x = 0 has no odd form, so sign bit 1 is rejected.
            if (x2.signum() == 0) return if (sign != 0) null else BigInteger.ZERO
            // Since P ≡ 5 (mod 8), this gives a root of x2 or of −x2; the second case is fixed by
            // √−1.
            var x = x2.modPow((P + BigInteger.valueOf(3)) / BigInteger.valueOf(8), P)
            if ((x * x - x2).mod(P).signum() != 0) x = (x * SQRT_M1).mod(P)
            if ((x * x - x2).mod(P).signum() != 0) return null
            // The sign bit chooses the odd root.
            if ((x.testBit(0) ) != (sign != 0)) x = P - x
            return x
        }

        private fun littleEndian(b: ByteArray): BigInteger {
            // BigInteger is big-endian; Ed25519 encodes little-endian.
            val be = b.clone(); be.reverse()
            return BigInteger(1, be)
        }

        private fun decompress(s: ByteArray): Array<BigInteger>? {
            val y = littleEndian(s)
            // Bit 255 carries x's sign; the rest is y.
            val sign = if (y.testBit(255)) 1 else 0
            val yy = y.clearBit(255)
            val x = recoverX(yy, sign) ?: return null
            return arrayOf(x, yy, BigInteger.ONE, (x * yy).mod(P))
        }

        private val basePoint: Array<BigInteger> by lazy {
            // The base point has y = 4/5 and even x.
            val y = (BigInteger.valueOf(4) * BigInteger.valueOf(5).modPow(P - TWO, P)).mod(P)
            val x = recoverX(y, 0)!!
            arrayOf(x, y, BigInteger.ONE, (x * y).mod(P))
        }

        /** RFC 8032 verification: accepts the signature iff it is valid. */
        fun verify(`public`: ByteArray, msg: ByteArray, signature: ByteArray): Boolean {
            if (`public`.size != 32 || signature.size != 64) return false
            val a = decompress(`public`) ?: return false
            val r = decompress(signature.copyOfRange(0, 32)) ?: return false
            val s = littleEndian(signature.copyOfRange(32, 64))
            // Scalars at or above Q are rejected, so each signature has a single valid s.
            if (s >= Q) return false
            val digest = MessageDigest.getInstance("SHA-512")
            // k = SHA-512(R ‖ A ‖ message) mod Q.
            val k = littleEndian(digest.digest(signature.copyOfRange(0, 32) + `public` + msg)).mod(Q)
            // Accepts when [s]B equals R + [k]A.
            return equal(mul(s, basePoint), add(r, mul(k, a)))
        }
    }
}
