/*
 * Exposes static JVM entry points, presumably for native code since results go back through the
 * external onResult, that check for biometric support, show an AndroidX BiometricPrompt and cancel
 * it. start() looks at the first running process's importance; if it is not foreground, start()
 * schedules itself again after 10 ms on a timer. Otherwise it builds a prompt whose callbacks run
 * on one background thread and shows it on the UI thread. stop() clears the shared prompt and
 * timer fields, and the error callback reads the prompt field to decide whether to restart.
 * initCipher separately creates a keystore AES key and an encrypt cipher.
 */
package com.dalnozo.FingerprintManager

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import com.belsavex.logger.Logger
import java.security.KeyStore
import java.util.Timer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import kotlin.concurrent.schedule

class FingerprintManager {
    companion object {
        /**
         * Shared by start, stop and the error callback; while it is null, an ERROR_CANCELED
         * callback does not restart the prompt.
         */
        private var biometricPrompt: BiometricPrompt? = null
        /**
         * Holds the pending retry; start cancels and replaces it on each retry, and stop cancels
         * it and sets it to null.
         */
        private var timer: Timer? = null
        private const val KEYSTORE_NAME = "AndroidKeyStore"
        private const val KEYSTORE_ALIAS = "AndroidKeyStoreAlias"
        //single background thread for the authentication callbacks
        private val executor: ExecutorService = Executors.newSingleThreadExecutor()

        @JvmStatic
        external
        /**
         * Native side gets true with null on success, false with null for a non-matching attempt,
         * and false with the message for other errors.
         */
        private fun onResult(bResult : Boolean, strErr : String?)

        @JvmStatic
        fun isAvailable(context: Context): Boolean {
            val biometricManager : BiometricManager = BiometricManager.from(context)
            // Same authenticator set as the prompt built in start, so true here matches what that
            // prompt accepts.
            val bioManagerStatus = biometricManager.canAuthenticate(BIOMETRIC_STRONG or BIOMETRIC_WEAK)
            when (bioManagerStatus) {
                BiometricManager.BIOMETRIC_SUCCESS -> return true
                BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> Logger.str("Biometric hardware unavailable")
                BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> Logger.str("Biometric unsupported")
                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> Logger.str("No biometric enrolled")
                BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> Logger.str("No biometric hardware")
                BiometricManager.BIOMETRIC_STATUS_UNKNOWN -> Logger.str("Biometric status unknown???")
                BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> Logger.str("No biometric enrolled")
            }
            // Any non-success status, including values the when does not list, ends here after at
            // most one log line.
            return false
        }

        @JvmStatic
        fun start(activity: FragmentActivity, title: String, description: String, cancelText: String) {
            Logger.str("FingerprintManager::start()")

            val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
            if(activityManager != null) {
                var runningProcesses = activityManager.getRunningAppProcesses()
                if (runningProcesses != null) {
                    // Only the first list entry is checked; larger importance means less visible,
                    // so e.g. IMPORTANCE_VISIBLE (200) > IMPORTANCE_FOREGROUND (100) triggers a
                    // retry.
                    val state = runningProcesses[0].importance
                    if (state > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        Logger.str("FingerprintManager state is not resumed(${state}), return")
                        //try again with delayed execution, on a new timer in place of the last one
                        timer?.cancel()
                        timer = Timer()
                        // Runs on the timer's own thread after 10 ms with the same arguments; this
                        // repeats until the process is foreground or stop() cancels the timer.
                        timer?.schedule(10) { start(activity, title, description, cancelText) }
                        return
                    }
                }
            }
            // Each call replaces the shared prompt; the callbacks below run on the single executor
            // thread, not on the UI thread.
            biometricPrompt = BiometricPrompt(activity, executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        Logger.str("FingerprintManager Authentication error: $errorCode")
                        if (errorCode == BiometricPrompt.ERROR_CANCELED) { //start again unless stop() did it
                            if (biometricPrompt != null) activity.runOnUiThread { start(activity, title, description, cancelText) }
                        } else {
                            // Errors other than ERROR_CANCELED, such as the negative button, show
                            // the message through runOnUiThread because callbacks arrive off the
                            // main thread, then report failure.
                            activity.runOnUiThread { Toast.makeText(activity, errString, Toast.LENGTH_SHORT).show() }
                            onResult(false, errString.toString())
                        }
                    }
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        onResult(true,null)
                    }

                    // The prompt stays open after a non-match, so this can fire several times
                    // before a final success or error.
                    override fun onAuthenticationFailed() {
                        onResult(false,null)
                    }

                })

            // With only biometric authenticators allowed, the library requires non-empty negative
            // button text, or build() throws.
            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setDescription(description)
                .setNegativeButtonText(cancelText)
                .setAllowedAuthenticators(BIOMETRIC_STRONG or BIOMETRIC_WEAK)
                .build()


            // Needed because start may be running on the timer thread, and the prompt must be
            // shown from the main thread.
            activity.runOnUiThread {
                Logger.str("FingerprintManager::start() authenticate called")
                biometricPrompt?.authenticate(promptInfo)
            }
         }

        @JvmStatic
        fun stop() {
            // Cancels first, then sets the field to null, so that a later ERROR_CANCELED callback
            // sees null and does not start again.
            if (biometricPrompt != null) {
                biometricPrompt?.cancelAuthentication()
                biometricPrompt = null
            }
            // cancel drops any scheduled retry, and purge removes cancelled tasks from the timer's
            // queue.
            if(timer != null) {
                timer?.cancel()
                timer?.purge()
                timer = null
            }
        }

        /**
         * Each call generates a new AES/CBC/PKCS7 key under KEYSTORE_ALIAS, replacing any key
         * stored there, and returns an encrypting cipher for it, or null if any step throws.
         */
        @RequiresApi(Build.VERSION_CODES.M)
        @SuppressLint("MissingPermission", "NewApi")
        private fun initCipher (context: Context) : Cipher? {
            try {
                val keyStore : KeyStore = KeyStore.getInstance(KEYSTORE_NAME)
                keyStore.load(null)

                val keyGen : KeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_NAME)
                keyGen.init(KeyGenParameterSpec.Builder(KEYSTORE_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT).apply {
                    setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    // Operations with this key need a user authentication, so the returned cipher
                    // is meant to be used after the user authenticates.
                    setUserAuthenticationRequired(true)
                    setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                }.build())
                keyGen.generateKey()

                (context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardSecure

                var cipher : Cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7)
                val secretKey : SecretKey = keyStore.getKey(KEYSTORE_ALIAS, null) as SecretKey
                cipher.init(Cipher.ENCRYPT_MODE, secretKey)
                return cipher
            }
            catch (e : Exception) {
                e.printStackTrace()
            }
            return null
        }
    }
}
