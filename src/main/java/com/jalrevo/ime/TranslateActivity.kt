/*
 * Builds a translation screen entirely in code: a vertical layout inside a ScrollView with an
 * input box, a row of voice, language and translate buttons, a result panel and a copy button.
 * Text reaches the input either by typing or from a SpeechRecognizer, whose first result is
 * written into the box and passed straight to doTranslate. doTranslate sends the trimmed input and
 * the current targetLang to Api.translateAsync and shows the reply in the result panel. targetLang
 * is shared state: the language button toggles it, and startVoice also reads it to choose the
 * recognition locale. A fresh recognizer is created on each voice press and released in onDestroy.
 */
package com.jalrevo.ime

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * 🌐 同声传译 — 独立的翻译输入页。
 *
 * 功能：
 *  - 输入 / 麦克风 说话 → 调用云端翻译 → 显示译文
 *  - 一键复制译文
 *  - 切换目标语言：→英文 / →中文
 *
 * 翻译未返回结果时显示「翻译失败」。
 */
class TranslateActivity : Activity() {

    /**
     * These views are assigned in onCreate, and the click and recognition callbacks read them, so
     * none of those callbacks may run before the layout is built.
     */
    private lateinit var input: EditText
    private lateinit var result: TextView
    private lateinit var langBtn: Button
    private lateinit var micBtn: Button
    /**
     * Holds only "en" or "zh". It starts at "en" to match the initial "→ English" label.
     */
    private var targetLang = "en"
    /**
     * Stays null until the first voice press, so the safe calls below are no-ops before then.
     */
    private var speech: SpeechRecognizer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts dp to pixels by scaling with the screen density and truncating. For example, at
        // density 2.75, dp(20) is 55 px and dp(8) is 22 px.
        val dp = { v: Int -> (v * resources.displayMetrics.density).toInt() }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(40), dp(20), dp(24))
            setBackgroundColor(Color.parseColor("#140B28"))
        }

        // Adds each title to root as it is created, so the titles appear above everything added
        // later, in call order.
        fun addTitle(s: String, size: Float, color: Int) = TextView(this).apply {
            text = s; textSize = size; setTextColor(color); gravity = Gravity.CENTER
        }.also { root.addView(it) }

        addTitle("🌐 同声传译", 24f, Color.parseColor("#D4AF37"))
        addTitle("翻译VIP权益 · 说话即译 · 中英互译", 12f, Color.parseColor("#9C8FC4"))

        // 输入区
        input = EditText(this).apply {
            hint = "说中文译英文，或在此输入任意文本…"
            setTextColor(Color.parseColor("#F5F1FF"))
            setHintTextColor(Color.parseColor("#6B5F8A"))
            minLines = 3
            gravity = Gravity.TOP
        }
        root.addView(input, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(20) })

        // 操作行：说话 / 目标语言 / 翻译
        val action = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        micBtn = Button(this).apply {
            text = "🎤 说话"
            setTextColor(Color.parseColor("#140B28"))
            setBackgroundColor(Color.parseColor("#D4AF37"))
            setOnClickListener { startVoice() }
        }
        langBtn = Button(this).apply {
            text = "→ English"
            setTextColor(Color.parseColor("#140B28"))
            setBackgroundColor(Color.parseColor("#6E5BB8"))
            setOnClickListener {
                // Flips between the two codes and then derives the label from the new value, so
                // the button text always matches targetLang.
                targetLang = if (targetLang == "en") "zh" else "en"
                text = if (targetLang == "en") "→ English" else "→ 中文"
            }
        }
        val go = Button(this).apply {
            text = "翻译"
            setTextColor(Color.parseColor("#140B28"))
            setBackgroundColor(Color.parseColor("#D4AF37"))
            setOnClickListener { doTranslate() }
        }
        // Zero width with weight 1 gives each of the three buttons an equal share of the row, with
        // 8 dp gaps after the first two.
        action.addView(micBtn, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = dp(8) })
        action.addView(langBtn, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = dp(8) })
        action.addView(go, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        root.addView(action, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) })

        // 结果区
        result = TextView(this).apply {
            text = "译文将显示在这里"
            textSize = 17f
            setTextColor(Color.parseColor("#F5F1FF"))
            setPadding(dp(16), dp(20), dp(16), dp(20))
            setBackgroundColor(Color.parseColor("#27194A"))
            minLines = 3
        }
        root.addView(result, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(16) })

        val copy = Button(this).apply {
            text = "📋 复制译文"
            setTextColor(Color.parseColor("#D4AF37"))
            setBackgroundColor(Color.parseColor("#221544"))
            setOnClickListener {
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Copies whatever the panel currently shows, which can also be the placeholder,
                // the "in progress" text or the failure text.
                cm.setPrimaryClip(ClipData.newPlainText("translation", result.text))
                Toast.makeText(this@TranslateActivity, "已复制", Toast.LENGTH_SHORT).show()
            }
        }
        root.addView(copy, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) })

        setContentView(ScrollView(this).apply { addView(root) })
    }

    /**
     * Only checks the microphone permission and never requests it. If it is missing, the user is
     * sent to the app's settings by a toast and nothing starts.
     */
    private fun startVoice() {
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "请先在弥勒输入法设置中开启麦克风权限", Toast.LENGTH_LONG).show()
            return
        }
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            Toast.makeText(this, "本设备未安装语音识别服务", Toast.LENGTH_LONG).show()
            return
        }
        micBtn.text = "🎧 请说话…"
        // Releases any earlier recognizer before replacing it, so repeated taps leave only one
        // instance listening.
        speech?.destroy()
        speech = SpeechRecognizer.createSpeechRecognizer(this).apply {
            setRecognitionListener(object : RecognitionListener {
                override fun onResults(results: Bundle) {
                    // Keeps only the top recognition candidate. A missing list becomes "", which
                    // leaves the input untouched and skips translation.
                    val text = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        ?.firstOrNull().orEmpty()
                    if (text.isNotEmpty()) {
                        input.setText(text)
                        input.setSelection(text.length)
                        doTranslate()
                    }
                    micBtn.text = "🎤 说话"
                }
                // Every error code gets the same handling: the label is reset and a retry toast is
                // shown.
                override fun onError(error: Int) {
                    micBtn.text = "🎤 说话"
                    Toast.makeText(this@TranslateActivity, "没有听清，请再试一次", Toast.LENGTH_SHORT).show()
                }
                override fun onReadyForSpeech(params: Bundle?) { micBtn.text = "🎧 请说话…" }
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() {}
                // Partial results are requested in the intent but ignored here, so only the final
                // result reaches the input.
                override fun onPartialResults(partialResults: Bundle?) {}
                override fun onEvent(eventType: Int, params: Bundle?) {}
            })
        }
        val intent = Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            // Chooses the spoken language opposite the target. Translating to English expects
            // Chinese speech ("zh-CN"), and translating to Chinese expects English ("en-US").
            putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE,
                if (targetLang == "en") "zh-CN" else "en-US")
            putExtra(android.speech.RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        }
        speech?.startListening(intent)
    }

    private fun doTranslate() {
        // Trimming makes whitespace-only input count as empty, so no request is sent for it.
        val text = input.text.toString().trim()
        if (text.isEmpty()) {
            Toast.makeText(this, "请先输入或说出内容", Toast.LENGTH_SHORT).show()
            return
        }
        result.text = "翻译中…"
        // The first callback argument is ignored. A null body shows the failure text, and the
        // update is posted to the UI thread so the view is touched only there.
        Api.translateAsync(this, text, targetLang) { _, body ->
            runOnUiThread { result.text = body ?: "翻译失败" }
        }
    }

    /**
     * Releases the recognizer before the activity is torn down.
     */
    override fun onDestroy() { speech?.destroy(); super.onDestroy() }
}
