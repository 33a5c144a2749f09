/*
 * Splits text into ASCII-letter words, with apostrophes allowed between letters or once at the
 * end, or into Ge'ez-block words, and builds a Token for each one. Offsets always index the
 * caller's original text, and apostrophe variants are unified only for matching and normalizing.
 * Every Latin match must pass normalize or it is dropped. isSentenceInitial looks backwards from
 * each token start, and cursorWord runs the full tokenizer again to find the word at a caret.
 */
package org.cyretia.android.a11y

import java.text.Normalizer
import org.cyretia.android.log.AppLog
import org.cyretia.android.policy.Lang
import org.cyretia.android.policy.hasQubeeFeature

/**
 * Unicode tokenizer + normalization.
 *   token = [a-zA-Z]+(?:'[a-zA-Z]+)*'?
 * i.e. apostrophes count between letters or as one trailing apostrophe, and a
 * leading ' never starts a token.
 */
object Tokenizer {

  private const val TAG = "OromoA11y"

  /**
   * IGNORE_CASE lets the [a-z] classes match capitals, but accented or non-Latin letters still end
   * a match.
   */
  private val TOKEN = Regex("[a-z]+(?:'[a-z]+)*'?", RegexOption.IGNORE_CASE)

  /** Any apostrophe-like codepoint → ASCII ' (the lexicon's canonical form). */
  private val APOS = Regex("[\u2019\u2018\u02BC`\u00B4\u201B\u2032]")

  /**
   * Words longer than this after normalization normalize to "" and are
   * therefore not tokenized.
   */
  const val MAX_WORD_CHARS = 40

  /** Quotes and brackets that may stand between a sentence end and a word. */
  private const val OPENERS = "\"'\u201C\u201D\u2018\u2019\u00AB\u00BB([{"

  private const val SENTENCE_END = ".!?\u2026"

  private val GEEZ_WORD = Regex("[\u1200-\u135A]+")

  /** JS `\s` code points not covered by the ranges in [isJsSpace]. */
  private val JS_SPACE_OTHER = setOf(
    0x0020, 0x00A0, 0x1680, 0x2028, 0x2029, 0x202F, 0x205F, 0x3000, 0xFEFF,
  )

  /** Tokens from already-extracted text (plain String or full buffer). */
  fun tokenize(text: CharSequence): List<Token> {
    val src = text.toString()
    val unified = src.replace(APOS, "'")
    // Match offsets are applied to src, so the unified copy is scanned only when its length is
    // unchanged, which keeps the indices of both strings aligned.
    val scan = if (unified.length == src.length) unified else src
    val out = mutableListOf<Token>()
    for (m in TOKEN.findAll(scan)) {
      // range.last is inclusive, so adding 1 gives the exclusive end that substring expects.
      val (start, endEx) = m.range.first to m.range.last + 1
      val surface = src.substring(start, endEx)
      val norm = normalize(surface)
      // Matches that normalize to "", such as words longer than MAX_WORD_CHARS, produce no token.
      if (norm.isEmpty()) continue
      // trim trailing then leading plain apostrophes. A bare "'" surface
      // normalizes to "" via normalize()'s trim, so by here norm is
      // non-empty and the scan always crosses a letter — the loops can
      // never walk off either end of the token.
      var e = endEx
      // The trim reads scan, so unified curly apostrophes are trimmed too; for example, a match
      // "nama'" at 0..5 ends with e = 4.
      while (e > start && scan[e - 1] == '\'') e--
      var s = start
      while (s < e && scan[s] == '\'') s++
      out += Token(
        s, e,
        src.substring(s, e),
        norm,
        Lang.fromWord(norm),
        hasQubeeFeature(norm),
        isSentenceInitial(scan, s),
      )
    }
    AppLog.d(TAG, "tokenize chars=${src.length} tokens=${out.size}")
    return out
  }

  /**
   * NFC + unified apostrophes + edge-apostrophe trim.
   *
   * Words longer than [MAX_WORD_CHARS] after normalization, or not matching
   * the word regex, return "" (not tokenized).
   */
  fun normalize(word: String): String {
    val nfc = Normalizer.normalize(word, Normalizer.Form.NFC)
    // Apostrophe-like codepoints become ASCII ' before the edge trim.
    val core = nfc.replace(APOS, "'").trim('\'')
    // matches needs the whole core to fit the token pattern, so doubled apostrophes such as "a''b"
    // are rejected; letter case is kept as written.
    return if (core.isEmpty() || core.length > MAX_WORD_CHARS || !TOKEN.matches(core)) "" else core
  }

  /**
   * Word of the token touching the caret at `selection.first`, or null when
   * the offset is negative or no token touches it.
   */
  fun cursorWord(text: CharSequence, selection: IntRange): String? {
    val pos = selection.first
    if (pos < 0) return null
    // The whole text is tokenized again on every call, and the first touching token in text order
    // wins.
    return tokenize(text).firstOrNull { it.touches(pos, pos) }?.word
  }

  /**
   * True when offset `i` starts a sentence: only whitespace and openers lie
   * between it and a newline, a sentence end or the start of the buffer.
   */
  fun isSentenceInitial(s: CharSequence, i: Int): Boolean {
    // Example: in "Ok. (Gaari", scanning back from G skips '(' and the space, then '.' returns
    // true; a letter in that place would return false.
    for (j in i - 1 downTo 0) {
      val ch = s[j]
      if (ch == '\n') return true
      if (isJsSpace(ch) || ch in OPENERS) continue
      return ch in SENTENCE_END
    }
    return true // start of buffer
  }

  /** Ge'ez-block words, tagged as Amharic. */
  fun tokenizeGeez(src: String): List<Token> = GEEZ_WORD.findAll(src).map { m ->
    val (start, end) = m.range.first to m.range.last + 1
    // This path applies NFC only, with no apostrophe handling, no length cap and no qubee check.
    val surface = m.value
    Token(
      start, end, surface,
      Normalizer.normalize(surface, Normalizer.Form.NFC),
      Lang.AMHARIC,
      false,
      isSentenceInitial(src, m.range.first),
    )
  }.toList()

  /** JS `\s` (per-codeUnit): ASCII whitespace controls 0x09–0x0D, the
   *  U+2000–U+200A block, and [JS_SPACE_OTHER]. */
  private fun isJsSpace(ch: Char): Boolean =
    ch.code in 0x09..0x0D ||
      ch.code in 0x2000..0x200A ||
      ch.code in JS_SPACE_OTHER
}
