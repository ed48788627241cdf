package com.belsavex.TextToSpeech

import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.core.app.JobIntentService
import com.belsavex.logger.Logger
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.runBlocking

/**
 * Queues text through JobIntentService so speech runs off the caller's thread; one TextToSpeech
 * engine, bound to the application, is shared by all work items, which are spoken one at a time.
 */
class TextToSpeechService : JobIntentService() {

    companion object {
        val KEY_MESSAGE = "com.dalnozo.TextToSpeech.TextToSpeechService.voice.MESSAGE"
        val JOB_ID = 1

        var isEnglishOnly = false

        var tts: TextToSpeech? = null

        @JvmStatic
        fun sayText(context: Context, text: String) {
            Logger.str("TextToSpeech:: Sending message: $text")

            val work = Intent().apply {
                putExtra(KEY_MESSAGE, text)
            }

            // Every request uses the same JOB_ID, so they all land in one work queue for this
            // service.
            JobIntentService.enqueueWork(context, TextToSpeechService::class.java, JOB_ID, work)
        }

        /**
         * Drops the speech work still queued under JOB_ID and stops the utterance being spoken.
         */
        @JvmStatic
        fun clearQueue(context: Context) {
            Logger.str("TextToSpeech:: Clearing the queue")
            (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).cancel(JOB_ID)
            tts?.stop()
        }
    }

    override fun onHandleWork(intent: Intent) {
        // Work without a message string is dropped before any engine setup.
        val input = intent.getStringExtra(KEY_MESSAGE) ?: return
        Logger.str("TextToSpeech::onHandleWork()")

        // The work item lasts until its text is spoken, so the service stays while the engine
        // works for it, and the next item finds the engine initialised.
        runBlocking {
            val init = suspend {
                // A non-null engine is reused; only the first item pays for initialisation.
                if (tts != null) true else initTTS()
            }

            if (init()) {
                speak(input)
            } else {
                // An engine that failed to start is dropped, so the next item starts another.
                tts?.shutdown()
                tts = null
            }
        }
    }

    private suspend fun initTTS() = suspendCoroutine<Boolean> { cont ->
        Logger.str("TextToSpeech::initTTS()")

        tts = TextToSpeech(applicationContext) { status ->
            Logger.str("TextToSpeech::onInit($status)")

            if (status == TextToSpeech.SUCCESS) {
                var rate = 90
                var pitch = 70

                try {
                    // The system rate and pitch are percentages where 100 is normal; a stored rate
                    // of 150 becomes a speech rate of 1.5.
                    rate = Settings.Secure.getInt(contentResolver, Settings.Secure.TTS_DEFAULT_RATE)
                    // If either setting is missing, the 90 and 70 defaults stay, giving 0.9 and
                    // 0.7.
                    pitch = Settings.Secure.getInt(contentResolver, Settings.Secure.TTS_DEFAULT_PITCH)
                } catch (e: Settings.SettingNotFoundException) {
                }

                tts?.setPitch(pitch.toFloat() / 100)
                tts?.setSpeechRate(rate.toFloat() / 100)

                if (isEnglishOnly) {
                    // Only set when isEnglishOnly is true; otherwise the engine keeps its default
                    // language.
                    tts?.language = Locale("en")
                }
            }

            cont.resume(status == TextToSpeech.SUCCESS)
        }
    }

    private suspend fun speak(message: String) = suspendCoroutine<Boolean> { cont ->
        Logger.str("TextToSpeech::speak()")

        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = Logger.str("TextToSpeech::onStart()")
            override fun onDone(utteranceId: String?) = Logger.str("TextToSpeech::onDone()").also { cont.resume(true) }
            override fun onError(utteranceId: String?) = Logger.str("TextToSpeech::onError()").also { cont.resume(false) }
            override fun onStop(utteranceId: String?, interrupted: Boolean) = Logger.str("TextToSpeech::onStop()").also { cont.resume(false) }
        })

        // QUEUE_ADD appends after any utterance already playing, so queued messages are spoken in
        // order. The engine reports progress only for an utterance with an id.
        val result = tts?.speak(message, TextToSpeech.QUEUE_ADD, null, message)
        Logger.str("TextToSpeech::speak status $result")
        // A message that the engine refuses gets no progress report.
        if (result != TextToSpeech.SUCCESS) cont.resume(false)
    }
}
