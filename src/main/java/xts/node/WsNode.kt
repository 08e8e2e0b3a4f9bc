package xts.node

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import xts.i18n.Words

/**
 * Talks to a single node over a JSON WebSocket.
 *
 * XTS commands are request/response: every frame the app sends carries an `id`, and the node
 * sends that same `id` back when the command finishes. So the socket can stay open and serve
 * several requests at once. Events the node pushes of its own accord carry no `id`
 * and are published on [events].
 *
 * By default the client is built with only the `WebSockets` plugin installed.
 *
 * The socket opens on the first request and is reopened by the next request after it drops.
 */
class WsNode(
    private val url: String,
    /** Must have the `WebSockets` plugin installed. */
    private val client: HttpClient = HttpClient { install(WebSockets) },
    private val timeoutMs: Long = 20_000L,
) : NodeLink {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()
    private val pending = LinkedHashMap<Int, CompletableDeferred<JsonObject>>()
    private var nextId = 1
    private var session: DefaultClientWebSocketSession? = null

    private val _events = MutableSharedFlow<JsonObject>(extraBufferCapacity = 64)
    override val events: SharedFlow<JsonObject> = _events

    /** Counts connection openings; the first one after a drop is a reconnect. */
    private val _connections = MutableStateFlow(0)
    override val connections: StateFlow<Int> = _connections

    /** Opens the socket, or hands back the one already open. */
    private suspend fun open(): DefaultClientWebSocketSession {
        lock.withLock {
            // A closed session is not reused, so the next request reconnects here.
            session?.takeIf { it.isActive }?.let { return it }
            val s = try {
                withTimeout(timeoutMs) { client.webSocketSession(url) }
            } catch (e: Exception) {
                throw NodeOffline(Words.t("node_can_t_connect_to_the_node", "can't connect to the node"), e)
            }
            session = s
            // One reader per connection: it routes every frame until the socket dies.
            scope.launch { read(s) }
            // The first successful open sets this to 1.
            _connections.value += 1
            return s
        }
    }

    private suspend fun read(session: DefaultClientWebSocketSession) {
        try {
            for (frame in session.incoming) {
                // Binary and control frames carry no replies.
                if (frame !is Frame.Text) continue
                val msg = try {
                    Replies.parse(frame.readText())
                } catch (_: Exception) {
                    continue // skip frames that don't parse
                }
                // Only an integer id counts as a reply. A missing or non-numeric id makes the
                // frame an event.
                val id = (msg["id"] as? JsonPrimitive)?.intOrNull
                if (id != null) {
                    // Complete outside the lock. A reply whose id is no longer pending, for
                    // example after a timeout, is dropped.
                    lock.withLock { pending.remove(id) }?.complete(msg)
                } else {
                    // tryEmit never suspends the reader. Once 64 events are buffered for a slow
                    // collector, further events are dropped so replies keep flowing.
                    _events.tryEmit(msg)
                }
            }
        } catch (_: Exception) {
            // The connection dropped; requests outstanding on it must not hang forever.
        } finally {
            // Only clear the field if it still holds this socket, since open() may already have
            // stored a newer one. Waiters are completed outside the lock.
            val dropped = lock.withLock {
                if (this.session === session) this.session = null
                pending.values.toList().also { pending.clear() }
            }
            dropped.forEach {
                it.completeExceptionally(NodeOffline(Words.t("node_the_connection_dropped", "the connection dropped")))
            }
        }
    }

    override fun close() {
        scope.cancel()
        client.close()
    }

    override suspend fun request(command: String, params: JsonObject): JsonObject {
        val session = open()

        val answer = CompletableDeferred<JsonObject>()
        val id: Int
        // Register the waiter before sending, so a reply that arrives immediately still finds its
        // entry.
        lock.withLock {
            id = nextId++
            pending[id] = answer
        }

        val message = buildJsonObject {
            put("id", id)
            put("command", command)
            // Params are added after id and command, so a param key named "id" or "command"
            // replaces them.
            params.forEach { (key, value) -> put(key, value) }
        }
        try {
            session.send(Frame.Text(message.toString()))
        } catch (e: Exception) {
            lock.withLock { pending.remove(id) }
            throw NodeOffline(Words.t("node_couldn_t_send_to_the_node", "couldn't send to the node"), e)
        }

        val reply = try {
            withTimeout(timeoutMs) { answer.await() }
        } catch (_: TimeoutCancellationException) {
            // Remove the entry so the map doesn't keep it. A late reply is then ignored by read().
            lock.withLock { pending.remove(id) }
            throw NodeOffline(Words.t("node_the_node_didn_t_answer_in", "the node didn't answer in time"))
        }
        return Replies.unwrap(reply)
    }
}
