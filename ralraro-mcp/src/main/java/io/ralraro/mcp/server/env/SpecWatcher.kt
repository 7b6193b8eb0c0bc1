/*
 * Keeps a shared map from spec file name to its API operations in step with one directory. start
 * loads every matching file synchronously, then a daemon thread watches the directory for create,
 * modify and delete events and updates or removes map entries. The running flag and the watch
 * service are shared by start, the watcher thread and stop; closing the service from stop ends the
 * blocked watcher. Only the top-level directory is watched, and map keys are bare file names.
 */
package io.ralraro.mcp.server.env

import io.ralraro.mcp.server.model.ApiOperation
import io.ralraro.mcp.server.model.OpenApiSpec
import jakarta.annotation.PreDestroy
import mu.KotlinLogging
import org.springframework.stereotype.Component
import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchService
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

@Component
class SpecWatcher {
    private val logger = KotlinLogging.logger {}
    /**
     * Set by start and cleared when start finds no directory, the watcher thread ends or stop runs;
     * it guards against a second start.
     */
    private val running = AtomicBoolean(false)
    /**
     * Assigned on the watcher thread and closed from stop, which unblocks take with
     * ClosedWatchServiceException.
     */
    @Volatile
    private var watchService: WatchService? = null

    fun start(dir: String, routes: ConcurrentHashMap<String, List<ApiOperation>>) {
        if (running.getAndSet(true)) {
            logger.warn("SpecWatcher is already running")
            return
        }

        val path = Paths.get(dir)
        if (!Files.exists(path)) {
            logger.error("Spec directory does not exist: $path")
            running.set(false)
            return
        }
        if (!Files.isDirectory(path)) {
            logger.error("Spec path is not a directory: $path")
            running.set(false)
            return
        }

        // Runs before the thread starts, so the map already holds every loadable spec when start
        // returns.
        loadSpecs(path, routes)
        thread(name = "spec-watcher", isDaemon = true) { watchSpecs(path, routes) }
    }

    private fun watchSpecs(dir: Path, routes: ConcurrentHashMap<String, List<ApiOperation>>) {
        try {
            val service = FileSystems.getDefault().newWatchService()
            watchService = service
            dir.register(
                service,
                StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_MODIFY,
                StandardWatchEventKinds.ENTRY_DELETE
            )

            logger.info("\uD83D\uDCE1 Watching '$dir' for changes...")

            while (running.get()) {
                // Blocks until events arrive; running is rechecked only after a key is processed,
                // so stopping relies on closing the service.
                val key = service.take()

                for (event in key.pollEvents()) {
                    // An overflow event carries no file name and is skipped.
                    val fileName = (event.context() as? Path ?: continue).fileName.toString()

                    if (!hasSpecExtension(fileName)) continue

                    val filePath = dir.resolve(fileName)

                    when (event.kind()) {
                        StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_MODIFY -> {
                            logger.info("\uD83D\uDD04 Reloading $fileName...")
                            try {
                                // A short pause lets an editor finish writing before the file is
                                // parsed; if the file was deleted meanwhile, the event is skipped.
                                Thread.sleep(100)
                                if (!Files.exists(filePath)) {
                                    logger.debug("File disappeared: $fileName")
                                    continue
                                }

                                val openApi = OpenApiSpec.loadSpec(filePath.toString())
                                val tools = openApi.toTools()
                                // Replaces the whole operation list for that file, so a modified
                                // spec never keeps stale operations.
                                routes[fileName] = tools
                                logger.info("\u2705 Updated tools for: $fileName")
                            } catch (ex: Exception) {
                                logger.error("\u274C Failed to load spec $fileName", ex)
                            }
                        }
                        StandardWatchEventKinds.ENTRY_DELETE -> {
                            logger.info("\uD83D\uDDD1\uFE0F  Removed spec: $fileName")
                            routes.remove(fileName)
                        }
                    }
                }

                // Without reset the key stops delivering events, and the directory would no longer
                // be watched.
                key.reset()
            }
        } catch (ex: ClosedWatchServiceException) {
            logger.info("WatchService closed, stopping watcher", ex)
        } catch (ex: InterruptedException) {
            logger.info("SpecWatcher interrupted", ex)
            Thread.currentThread().interrupt()
        } catch (ex: Exception) {
            logger.error("Unexpected error in SpecWatcher", ex)
        } finally {
            running.set(false)
            watchService?.close()
        }
    }

    private fun loadSpecs(dir: Path, routes: ConcurrentHashMap<String, List<ApiOperation>>) {
        try {
            Files.list(dir).use { stream ->
                val specs = stream.filter { hasSpecExtension(it.fileName.toString()) }.toList()

                specs.forEach { filePath ->
                    val fileName = filePath.fileName.toString()
                    // A spec that fails to parse is logged and skipped, so one bad file does not
                    // stop the rest.
                    try {
                        val spec = OpenApiSpec.loadSpec(filePath.toString())
                        val tools = spec.toTools()
                        routes[fileName] = tools
                        logger.info("\uD83D\uDCC2 Loaded spec: $fileName")
                    } catch (ex: Exception) {
                        logger.error("\u274C Failed to load spec $fileName", ex)
                    }
                }

                if (specs.isEmpty()) {
                    logger.warn("\u26A0\uFE0F  No OpenAPI specs found in: $dir")
                } else {
                    // Counts map entries, not files found: with three spec files of which one
                    // fails to parse, this reports 2.
                    logger.info("\uD83D\uDCDA Loaded ${routes.size} spec(s) successfully")
                }
            }
        } catch (ex: Exception) {
            logger.error("Failed to scan spec directory", ex)
        }
    }

    /**
     * Case-insensitive suffix check: api.YAML and api.yml match, api.yaml.bak does not.
     */
    private fun hasSpecExtension(fileName: String): Boolean =
        fileName.endsWith(".yaml", ignoreCase = true) ||
                fileName.endsWith(".yml", ignoreCase = true) ||
                fileName.endsWith(".json", ignoreCase = true)

    /**
     * Called by Spring when the context closes; closing the service makes the watcher's take throw
     * and its loop end.
     */
    @PreDestroy
    fun stop() {
        logger.info("\uD83D\uDED1 Shutting down SpecWatcher...")
        running.set(false)
        watchService?.close()
    }
}
