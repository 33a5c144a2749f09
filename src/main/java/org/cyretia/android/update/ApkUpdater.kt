/*
 * Drives one release update from request to installer hand-off: start launches run on the given
 * scope, which reuses a cached APK whose full hash matches or else streams a fresh one through
 * download into a part file, then checks the archive and passes it to the installer. Every step
 * reports through state, and each write from a run is tagged with that run's id so a superseded
 * run cannot overwrite newer state. The system's install result and its consent intent arrive
 * later through onInstallStatus, which the caller must forward. A hold for the missing permission
 * is kept in preferences so onReturn can resume the same release.
 */
package org.cyretia.android.update

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.cyretia.android.log.AppLog
import org.cyretia.android.net.ApkInfo
import org.cyretia.android.net.RemoteConfig

/**
 * Downloads, verifies and installs a release APK.
 *
 * A downloaded file is rejected unless its size stays within bounds, its
 * SHA-256 matches, and its archive names this package with a strictly higher
 * version code. A single failure rejects the file and nothing proceeds.
 *
 * [start] is guarded so one download can be active. Each run takes an id from
 * [runs]; [cancel] advances it, so state updates from a superseded run are
 * dropped.
 *
 * Installs that need the Unknown Apps permission are paused at
 * [UpdateState.NeedsPermission], and the held update's SHA-256 is stored in
 * [pendingPrefs] ([PENDING_SHA]) so [onReturn] can resume it.
 */
internal class ApkUpdater(
    private val dir: File,
    private val client: OkHttpClient,
    private val packageName: String,
    private val installedVersionCode: Long,
    private val readArchive: (File) -> ArchiveInfo?,
    private val installer: ApkInstaller,
    private val canInstall: () -> Boolean,
    private val pendingPrefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Written by runs only through set; cancel, reset, onReturn and onInstallStatus write it
     * directly.
     */
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    /**
     * The system consent intent awaiting presentation (status
     * STATUS_PENDING_USER_ACTION), or null. The UI collects this, launches the
     * intent, then calls [confirmShown].
     */
    private val _confirm = MutableStateFlow<Intent?>(null)
    val confirm: StateFlow<Intent?> = _confirm.asStateFlow()

    /**
     * Last launched run, kept so start, reset and cleanUp can tell whether a run is still active.
     */
    private var job: Job? = null
    /**
     * Run generation: start takes the incremented value as its run id and cancel bumps it, e.g.
     * run 3 is downloading, cancel makes it 4, and run 3's later Downloading updates are dropped.
     */
    private val runs = AtomicInteger()

    /**
     * Starts installing [apk] and returns the launched job, or null when
     * another install is active or the state cannot accept a new request.
     */
    fun start(apk: ApkInfo): Job? {
        val active = job
        // A finished or cancelled job does not block; only an active one does.
        if (active != null && active.isActive) return null
        val s = _state.value
        // Downloading, Verifying and Installing are refused; Installing remains after a successful
        // hand-off until onInstallStatus moves it on.
        val acceptable = s == UpdateState.Idle || s is UpdateState.Failed ||
            s == UpdateState.NeedsPermission
        if (!acceptable) return null
        // The id is taken before launching so every set inside run compares against it.
        val id = runs.incrementAndGet()
        val launched = scope.launch { run(apk, id) }
        job = launched
        return launched
    }

    fun cancel() {
        // Bumped before cancelling so whatever the unwinding run emits is dropped and Idle below
        // stays.
        runs.incrementAndGet()
        job?.cancel()
        job = null
        // Without the stored hash, onReturn will not resume this release from Idle.
        pendingPrefs.edit().remove(PENDING_SHA).apply()
        _state.value = UpdateState.Idle
    }

    /** Clears a failed or held attempt so a fresh [start] may run. */
    fun reset() {
        // While a run is active it owns the state, so reset does nothing.
        if (job?.isActive == true) return
        if (_state.value is UpdateState.Failed || _state.value == UpdateState.NeedsPermission) {
            pendingPrefs.edit().remove(PENDING_SHA).apply()
            _state.value = UpdateState.Idle
        }
    }

    /**
     * Resumes a held install once [canInstall] allows it. Returns the launched
     * job when installation resumed.
     */
    fun onReturn(apk: ApkInfo?): Job? {
        val s = _state.value
        val resumable = when (s) {
            UpdateState.NeedsPermission -> true
            // A hold remembered in pendingPrefs only counts for the same release.
            UpdateState.Idle -> apk != null &&
                pendingPrefs.getString(PENDING_SHA, null) == apk.sha256
            else -> false
        }
        // A release is needed even from NeedsPermission because start takes one; the new run finds
        // the cached file by hash and skips the download.
        return if (resumable && apk != null && canInstall()) {
            _state.value = UpdateState.Idle
            start(apk)
        } else {
            null
        }
    }

    /** Marks the consent intent consumed. */
    fun confirmShown() {
        _confirm.value = null
    }

    /**
     * Maps a [android.content.pm.PackageInstaller] result status to the next
     * state.
     */
    fun onInstallStatus(status: Int, confirm: Intent?) {
        when (status) {
            // A pending status without an intent gives nothing to show the user, so it is treated
            // as an install failure.
            PackageInstaller.STATUS_PENDING_USER_ACTION ->
                if (confirm != null) _confirm.value = confirm
                else _state.value = UpdateState.Failed(UpdateError.INSTALL)
            PackageInstaller.STATUS_SUCCESS ->
                _state.value = UpdateState.Idle
            PackageInstaller.STATUS_FAILURE_ABORTED ->
                // User cancelled the consent dialog.
                _state.value = UpdateState.Idle
            PackageInstaller.STATUS_FAILURE_STORAGE ->
                _state.value = UpdateState.Failed(UpdateError.STORAGE)
            else ->
                _state.value = UpdateState.Failed(UpdateError.INSTALL)
        }
        // Only the raw status number is logged.
        log("install status=$status")
    }

    /**
     * Removes cached files once no install is running and the state is idle,
     * except the APK file of [keep].
     */
    fun cleanUp(keep: ApkInfo?) {
        val active = job?.isActive == true
        val idle = _state.value == UpdateState.Idle
        if (active || !idle) return
        // The kept name is derived exactly as run derives it, so that release's APK survives; a
        // null keep deletes every file, including a leftover part file.
        val keepName = keep?.let(::fileName)
        dir.listFiles()?.forEach { if (it.name != keepName) it.delete() }
    }

    private suspend fun run(apk: ApkInfo, id: Int) {
        val file = File(dir, fileName(apk))
        try {
            // The cached name holds only 16 hex characters of the hash, so the full hash is
            // compared; both sides are lowercase hex.
            val reusable = withContext(io) {
                file.isFile && sha256(file) == apk.sha256.lowercase()
            }
            if (!reusable) {
                set(id, UpdateState.Downloading(0, apk.size))
                // download has already set Failed when it returns false, so run only stops.
                if (!download(apk, file, id)) return
            }
            set(id, UpdateState.Verifying)
            // Exceptions from readArchive become null and are reported as DAMAGED, like an
            // unreadable archive.
            val info = withContext(io) { runCatching { readArchive(file) }.getOrNull() }
            val error = when {
                info == null -> UpdateError.DAMAGED
                info.packageName != packageName -> UpdateError.WRONG_FILE
                // An equal version is rejected too: with 41 installed, an archive of 41 fails and
                // 42 passes.
                info.versionCode <= installedVersionCode -> UpdateError.WRONG_FILE
                else -> null
            }
            if (error != null) {
                // Deleting the rejected file keeps the next run's reuse check from accepting it
                // again.
                withContext(io) { file.delete() }
                fail(id, error)
                return
            }
            // Checked after verification, so a held file has already passed every check; the
            // stored hash is apk.sha256 as given, matching onReturn's comparison.
            if (!canInstall()) {
                // Remember what is held so onReturn can resume it; the file
                // stays in the cache.
                pendingPrefs.edit().putString(PENDING_SHA, apk.sha256).apply()
                set(id, UpdateState.NeedsPermission)
                log("needs install permission")
                return
            }
            // Nothing is held any more.
            pendingPrefs.edit().remove(PENDING_SHA).apply()
            set(id, UpdateState.Installing)
            // Any exception from install is captured and reported as INSTALL instead of escaping
            // the run.
            val installed = withContext(io) { runCatching { installer.install(file) } }
            installed.exceptionOrNull()?.let {
                AppLog.i(TAG, "update install failed: ${it.javaClass.simpleName}")
                fail(id, UpdateError.INSTALL)
            }
            // On success the state stays Installing; the outcome arrives
            // through [onInstallStatus].
        } catch (e: CancellationException) {
            // NonCancellable lets this suspending cleanup run inside an already cancelled
            // coroutine; only this run's part file goes, and rethrowing keeps the cancellation.
            withContext(NonCancellable + io) { partFile(id).delete() }
            throw e
        }
    }

    /** Run [id]'s own part file, so a cancelled run never deletes a newer run's download. */
    private fun partFile(id: Int) = File(dir, "$id-$PART")

    private suspend fun download(apk: ApkInfo, target: File, id: Int): Boolean =
        withContext(io) {
            val part = partFile(id)
            // fail returns false, so it doubles as this block's result.
            if (!dir.isDirectory && !dir.mkdirs()) return@withContext fail(id, UpdateError.STORAGE)
            // The whole cache is cleared before downloading, including older releases' APKs and a
            // stale part file.
            dir.listFiles()?.forEach { it.delete() }
            val call = client.newCall(Request.Builder().url(apk.url).build())
            // Cancelling the coroutine cancels the call, which interrupts a blocking execute or
            // read; normal completion leaves the call alone.
            coroutineContext[Job]?.invokeOnCompletion { cause ->
                if (cause != null) call.cancel()
            }
            val response = try {
                call.execute()
            } catch (e: IOException) {
                return@withContext fail(id, UpdateError.CONNECTION)
            }
            response.use {
                if (!it.isSuccessful) {
                    log("download http=${it.code}")
                    return@withContext fail(id, UpdateError.SERVER)
                }
                val body = it.body ?: return@withContext fail(id, UpdateError.SERVER)
                // Used only for progress; a contentLength of -1 for unknown becomes null.
                val total = apk.size ?: body.contentLength().takeIf { n -> n > 0 }
                // Without a declared size, at most 200 MiB are accepted.
                val limit = apk.size ?: RemoteConfig.MAX_APK_BYTES
                val digest = MessageDigest.getInstance("SHA-256")
                var read = 0L
                val stream = try {
                    FileOutputStream(part)
                } catch (e: IOException) {
                    return@withContext fail(id, UpdateError.STORAGE)
                }
                stream.use { out ->
                    val source = body.byteStream()
                    val buffer = ByteArray(BUFFER)
                    var reported = 0L
                    loop@ while (true) {
                        // Throws CancellationException between reads, handled by run's catch.
                        ensureActive()
                        val count = try {
                            source.read(buffer)
                        } catch (e: IOException) {
                            part.delete()
                            return@withContext fail(id, UpdateError.CONNECTION)
                        }
                        if (count < 0) break@loop
                        read += count
                        // Checked before hashing and writing, so no byte past the limit reaches
                        // the file.
                        if (read > limit) {
                            part.delete()
                            return@withContext fail(id, UpdateError.DAMAGED)
                        }
                        digest.update(buffer, 0, count)
                        try {
                            out.write(buffer, 0, count)
                        } catch (e: IOException) {
                            part.delete()
                            return@withContext fail(id, UpdateError.STORAGE)
                        }
                        // With 64 KiB reads this emits at 128 KiB, 256 KiB and so on; the set
                        // after the loop reports the exact final count.
                        if (read - reported >= PROGRESS_STEP) {
                            reported = read
                            set(id, UpdateState.Downloading(read, total))
                        }
                    }
                    set(id, UpdateState.Downloading(read, total))
                }
                val hex = digest.digest().joinToString("") { b -> "%02x".format(b) }
                // A declared size must match exactly; the hex is lowercase, so the expected hash
                // is lowercased too.
                val ok = (apk.size == null || read == apk.size) &&
                    hex == apk.sha256.lowercase()
                if (!ok) {
                    part.delete()
                    log("download damaged bytes=$read")
                    return@withContext fail(id, UpdateError.DAMAGED)
                }
                // Only after the rename does the final name exist for the reuse check to find.
                if (!part.renameTo(target)) {
                    part.delete()
                    return@withContext fail(id, UpdateError.STORAGE)
                }
                log("download ok bytes=$read")
                true
            }
        }

    /**
     * Returns false so download can return it directly.
     */
    private fun fail(id: Int, error: UpdateError): Boolean {
        set(id, UpdateState.Failed(error))
        log("failed ${error.name}")
        return false
    }

    private fun set(id: Int, state: UpdateState) {
        // States from a run whose id is no longer current are dropped.
        if (id == runs.get()) _state.value = state
    }

    /**
     * Built from the lowercased hash, so any casing of the same hash gives the same name.
     */
    private fun fileName(apk: ApkInfo): String =
        "oromo-spell-${apk.sha256.lowercase().take(16)}.apk"

    private fun log(message: String) {
        AppLog.i(TAG, "update $message")
    }

    companion object {
        /**
         * Holds the held release's hash exactly as ApkInfo gave it.
         */
        const val PENDING_SHA = "update.pendingSha"
        private const val TAG = "OromoUpdate"
        private const val PART = "download.part"
        private const val BUFFER = 64 * 1024
        private const val PROGRESS_STEP = 128L * 1024

        /**
         * Reads in 64 KiB chunks and returns 64 lowercase hex characters; run calls it only after
         * checking the file exists.
         */
        fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use {
                val buffer = ByteArray(BUFFER)
                var count = it.read(buffer)
                while (count >= 0) {
                    digest.update(buffer, 0, count)
                    count = it.read(buffer)
                }
            }
            return digest.digest().joinToString("") { b -> "%02x".format(b) }
        }
    }
}
