/*
 * Connects the app to a separately named Firebase app for one live room's chat, polls and Q&A, and
 * relays database changes to listeners that the app registers. configure stores the room and user
 * details, creates the named app once from the config in the auth response, signs in with the
 * custom token, and then attaches listeners. Every database path is rebuilt from firebaseInfo on
 * each access, so replacing firebaseInfo changes where later reads, writes and detaches go. Three
 * shared child listeners decode snapshots and fan them out to subscriber lists, while
 * caller-supplied value listeners watch room meta flags and bans. pauseFetching, resumeFetching,
 * leaveRoom and disconnect detach listeners or tear the instance down.
 */
package tv.vhx.api.models.live

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.GenericTypeIndicator
import com.google.firebase.database.ValueEventListener
import io.sentry.android.core.SentryLogcatAdapter
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.tasks.await
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.comment.LiveComment

object LiveEngagementFirebaseProvider {
    /**
     * Passed to FirebaseApp.initializeApp and matched by isFirebaseInitialized, which keeps this
     * instance apart from the app's default Firebase app.
     */
    private const val LIVE_CHAT_FIREBASE_INSTANCE = "LIVE_CHAT_FIREBASE_INSTANCE"
    /**
     * Path segments for the tree used below: chats/<room>/chat holds messages,
     * chats/<room>/meta/... holds flags, polls/<room>/poll holds polls, qna/<room>/sessions holds
     * Q&A sessions and settings/<roomRash> holds room settings.
     */
    private const val NODE_CHATS = "chats"
    private const val META = "meta"
    private const val ACTIVE_QNA_ID = "activeQnASessionId"
    private const val ACTIVE_POLL_ID = "activePollId"
    private const val SESSIONS = "sessions"
    private const val QUESTIONS = "questions"
    private const val PENDING_QUESTIONS = "pendingQuestions"
    private const val USER_ID = "userId"
    private const val PENDING = "pending"
    private const val ASKED = "asked"
    private const val VOTES = "votes"
    private const val NODE_QNA = "qna"
    private const val NODE_POLLS = "polls"
    private const val NODE_POLL = "poll"
    private const val NODE_OPTIONS = "options"
    private const val NODE_CHAT = "chat"
    private const val SETTINGS = "settings"

    /**
     * Stays null until configure initializes the app, and configure skips that when the config
     * fields are empty. While it is null, every derived getter below returns null, so the
     * safe-call chains skip their work without reporting anything.
     */
    private var firebaseApp: FirebaseApp? = null
    /**
     * These value listeners are only stored by the set...Listener methods. Each one takes effect
     * the next time attachListeners runs, so setting one after configure does not subscribe it
     * until a later configure or resumeFetching.
     */
    private var bannedListener: ValueEventListener? = null
    private var qNaActiveListener: ValueEventListener? = null
    private var pollsActiveListener: ValueEventListener? = null
    private var chatActiveListener: ValueEventListener? = null
    /**
     * Set by pauseFetching and cleared by resumeFetching and disconnect. While it is true,
     * setupFirebaseListeners detaches the listeners but does not reattach them.
     */
    private var fetchingPaused: Boolean = false
    var liveEngagementRegistrationRequired: Boolean? = null

    /**
     * These getters look up the FirebaseDatabase and FirebaseAuth for the named app on every
     * access; neither is cached here.
     */
    private val firebaseDatabase: FirebaseDatabase? get() = firebaseApp?.let { FirebaseDatabase.getInstance(it) }
    private val firebaseAuth: FirebaseAuth? get() = firebaseApp?.let { FirebaseAuth.getInstance(it) }
    /**
     * Each reference reads firebaseInfo.currentRoomId when it is accessed. Listeners must
     * therefore be detached before firebaseInfo changes, as leaveRoom does. Otherwise
     * removeEventListener would be called on the new room's references instead of the ones the
     * listeners were added to.
     */
    private val chatDatabase: DatabaseReference? get() = firebaseDatabase?.reference?.child(NODE_CHATS)?.child(firebaseInfo.currentRoomId)?.child(NODE_CHAT)
    private val pollsDatabase: DatabaseReference? get() = firebaseDatabase?.reference?.child(NODE_POLLS)?.child(firebaseInfo.currentRoomId)?.child(NODE_POLL)
    private val qNaDatabase: DatabaseReference? get() = firebaseDatabase?.reference?.child(NODE_QNA)?.child(firebaseInfo.currentRoomId)?.child(SESSIONS)
    private val qNaActiveReference: DatabaseReference? get() = firebaseDatabase?.reference?.child(NODE_CHATS)?.child(firebaseInfo.currentRoomId)?.child(META)?.child(ACTIVE_QNA_ID)
    private val liveChatActiveReference: DatabaseReference? get() = firebaseDatabase?.reference?.child(NODE_CHATS)?.child(firebaseInfo.currentRoomId)?.child(META)?.child("enabled")
    private val pollsActiveReference: DatabaseReference? get() = firebaseDatabase?.reference?.child(NODE_CHATS)?.child(firebaseInfo.currentRoomId)?.child(META)?.child(ACTIVE_POLL_ID)
    private val bannedUsersReference: DatabaseReference? get() = firebaseDatabase?.reference?.child(NODE_CHATS)?.child(firebaseInfo.currentRoomId)?.child("users")?.child("bans")

    /**
     * Starts from the stored preference user name, or an empty string when there is none. After
     * that, only updateUserName changes it here.
     */
    private val _firebaseUserNameFlow = MutableStateFlow(VHXApplication.preferences.userName.orEmpty())
    /**
     * Exposes the same MutableStateFlow instance rather than a read-only view, so outside code can
     * also write to it.
     */
    val firebaseUserNameFlow: MutableStateFlow<String> = _firebaseUserNameFlow

    /**
     * Subscriber lists that are filled by the add...EventListener methods and emptied only by
     * clearEventListeners. Nothing removes duplicates, so a listener added twice receives every
     * event twice.
     */
    private var chatEventListenerList = mutableListOf<EventListener<LiveChatMessage>>()
    private var pollsEventListenerList = mutableListOf<EventListener<Poll>>()
    private var qNaEventListenerList = mutableListOf<EventListener<QnA>>()

    /**
     * configure replaces this whole value, and leaveRoom and disconnect reset it to the all-empty
     * default, which means no room.
     */
    var firebaseInfo = FirebaseInfo()

    /**
     * Decodes each chat child into a LiveChatMessage and copies the snapshot key into it, so
     * subscribers get the database key that deleteChat needs. A snapshot that cannot be decoded
     * reaches subscribers as null.
     */
    private val chatEventListener: ChildEventListener = object : ChildEventListener {
        override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
            chatEventListenerList.forEach { listener ->
                listener.onChildAdded(dataSnapshot.getValue(LiveChatMessage::class.java)?.copy(key = dataSnapshot.key))
            }
        }

        override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            chatEventListenerList.forEach { listener ->
                listener.onChildChanged(
                    dataSnapshot.getValue(LiveChatMessage::class.java)?.copy(key = dataSnapshot.key)
                )
            }
        }

        override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            chatEventListenerList.forEach { listener ->
                listener.onChildRemoved(
                    dataSnapshot.getValue(LiveChatMessage::class.java)?.copy(key = dataSnapshot.key)
                )
            }
        }

        // Moves and cancellations are not forwarded to subscribers, here or in the poll and Q&A
        // listeners.
        override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

        override fun onCancelled(error: DatabaseError) {}
    }

    /**
     * Works the same way as the chat fan-out, except that the snapshot key is copied into the
     * poll's id.
     */
    private val pollEventListener: ChildEventListener = object : ChildEventListener {
        override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
            pollsEventListenerList.forEach { listener ->
                listener.onChildAdded(
                    dataSnapshot.getValue(Poll::class.java)?.copy(id = dataSnapshot.key)
                )
            }
        }

        override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            pollsEventListenerList.forEach { listener ->
                listener.onChildChanged(
                    dataSnapshot.getValue(Poll::class.java)?.copy(id = dataSnapshot.key)
                )
            }
        }

        override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            pollsEventListenerList.forEach { listener ->
                listener.onChildRemoved(
                    dataSnapshot.getValue(Poll::class.java)?.copy(id = dataSnapshot.key)
                )
            }
        }

        override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

        override fun onCancelled(error: DatabaseError) {}
    }

    /**
     * Unlike chat and polls, decoded QnA values are passed on without adding the snapshot key.
     */
    private val qNaEventListener: ChildEventListener = object : ChildEventListener {
        override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
            qNaEventListenerList.forEach { listener ->
                listener.onChildAdded(dataSnapshot.getValue(QnA::class.java))
            }
        }

        // Change events drop values that fail to decode, while add and remove events pass null on
        // to subscribers.
        override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            qNaEventListenerList.forEach { listener ->
                dataSnapshot.getValue(QnA::class.java)?.let { listener.onChildChanged(it) }
            }
        }

        override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            qNaEventListenerList.forEach { listener ->
                listener.onChildRemoved(dataSnapshot.getValue(QnA::class.java))
            }
        }

        override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

        override fun onCancelled(error: DatabaseError) {}
    }

    /**
     * Identity of the current room. The room id keys the chats, polls and qna paths, the user id
     * marks authored content and votes, jwt is used for custom-token sign-in, and roomRash keys
     * the settings node.
     */
    data class FirebaseInfo(
        val currentRoomId: String = "",
        val currentUserId: String = "",
        val jwt: String = "",
        val roomRash: String = ""
    )

    /**
     * data is null when a snapshot could not be decoded, except for QnA change events, which skip
     * nulls.
     */
    interface EventListener<T> {
        fun onChildAdded(data: T?)
        fun onChildChanged(data: T?)
        fun onChildRemoved(data: T?)
    }

    object FirebaseLiveChat {

        /**
         * Pages backwards through chat by push key, which sorts in creation order. An empty key
         * loads the newest maxPage messages. Any other key returns up to maxPage messages whose
         * keys sort before it. For example, with keys k01 to k50, key k31 and maxPage 20, the
         * result is k11 to k30. A null key, or an unconfigured instance, returns null.
         */
        fun getLiveChatMessages(
            key: String?,
            maxPage: Int = 20
        ): Task<DataSnapshot>? {

            val initialLoad = key == ""

            if (initialLoad)
                return chatDatabase?.orderByKey()?.limitToLast(maxPage)?.get()

            return key?.let {

                chatDatabase?.orderByKey()?.endBefore(it)?.limitToLast(maxPage)?.get()
            }
        }

        /**
         * Stamps the message with the device clock in epoch milliseconds and writes it under a new
         * push key. onComplete gets the task's success flag and exception. If Firebase is not
         * configured, no write happens and onComplete is never called.
         */
        fun post(content: String, onComplete: (result: Boolean, e: Exception?) -> Unit) {
            val user =
                LiveEngagementUser(firebaseInfo.currentUserId, userName = VHXApplication.preferences.userName)
            val post = LiveChatMessage(content, Date().time, user)

            chatDatabase?.push()
                ?.setValue(post)
                ?.addOnCompleteListener { task: Task<Void> ->
                    onComplete(task.isSuccessful, task.exception)
                }
        }

        /**
         * Returns null without touching the database when the comment has no key or Firebase is
         * not configured. Otherwise it returns the task that removes chat/<key>.
         */
        fun deleteChat(comment: LiveComment): Task<Void>? {
            val key = comment.key ?: return null
            return chatDatabase?.child(key)?.removeValue()
        }
    }

    /**
     * Each public call first reads meta/activeQnASessionId, so it works on whichever Q&A session
     * is active at the moment of the call.
     */
    object FireBaseQnA {

        /**
         * Reads the session node once and decodes it. await suspends until the task finishes and
         * rethrows the task's failure to the caller.
         */
        private suspend fun getQnAById(id: String): QnA? {
            return qNaDatabase?.child(id)?.get()?.await()?.getValue(QnA::class.java)
        }

        /**
         * Returns null when no active session id is stored.
         */
        suspend fun getQnA(): QnA? {
            val qnaId = qNaActiveReference?.get()?.await()?.value ?: return null
            return getQnAById(qnaId.toString())
        }

        /**
         * Loads the active session, then fetches each question's votes node one request at a time.
         * thumbsUp is the number of voter keys, and userVoted is true when the current user id is
         * one of them. For example, votes {u1, u2} with current user u2 give thumbsUp 2 and
         * userVoted true. Questions in the archived state are dropped only after their votes have
         * been fetched.
         */
        suspend fun getQnAQuestions(): Collection<Question>? {
            val getQnaActiveReference = qNaActiveReference?.get()?.await()
            val qnaId = getQnaActiveReference?.value.toString()
            val qna = getQnAById(qnaId)
            return qna?.questions?.let { questions ->
                val localQuestions = mutableListOf<Question>()
                questions.values.forEach { question ->
                    val votesSnapshot = getVotesFromQuestion(qnaId, question.id ?: "")?.await()
                    val votes: MutableMap<String, Any> = votesSnapshot?.getValue(object :
                        GenericTypeIndicator<MutableMap<String, Any>>() {}) ?: mutableMapOf()
                    val votesCount = votes.entries.size.toLong()
                    val hasVoted = votes.keys.any { userId -> userId == firebaseInfo.currentUserId }
                    localQuestions.add(
                        question.copy(
                            isPinnedQuestion = qna.pinnedQuestionId == question.id,
                            userVoted = hasVoted,
                            thumbsUp = votesCount
                        )
                    )
                }
                localQuestions.filterNot { it.state == "archived" }
            }
        }

        /**
         * The slash-separated child path resolves to
         * sessions/<qnaId>/questions/<questionId>/votes.
         */
        private fun getVotesFromQuestion(qNaId: String, questionId: String): Task<DataSnapshot>? {
            return qNaDatabase?.child("$qNaId/$QUESTIONS/$questionId/$VOTES")?.get()
        }

        /**
         * Writes the vote at votes/<userId>/<pushKey>/userId. Votes are counted per key under
         * votes, so repeated votes by the same user still count as one. The write is not awaited,
         * so the function returns before the write finishes.
         */
        suspend fun vote(questionId: String) {
            val qnaId = qNaActiveReference?.get()?.await()?.value.toString()
            val userId = firebaseInfo.currentUserId
            qNaDatabase?.child(qnaId)
                ?.child(QUESTIONS)?.child(questionId)
                ?.child(VOTES)?.child(userId)
                ?.push()?.child(USER_ID)?.setValue(userId)
        }

        /**
         * Setting votes/<userId> to null removes every entry that vote pushed there for this user.
         */
        suspend fun removeVote(questionId: String) {
            val qnaId = qNaActiveReference?.get()?.await()?.value.toString()
            val userId = firebaseInfo.currentUserId
            qNaDatabase?.child(qnaId)
                ?.child(QUESTIONS)?.child(questionId)
                ?.child(VOTES)?.child(userId)?.setValue(null)
        }

        /**
         * Reads the room settings before writing. When Q&A is moderated, the question goes under
         * pendingQuestions with state pending; otherwise it goes under questions with state asked.
         * The push key becomes the question id. Anonymous questions store no user. The callback
         * gets the moderation flag, which is null if the settings were unavailable, along with
         * null on success or the failure exception.
         */
        suspend fun postQuestion(
            text: String,
            askAnonymously: Boolean = false,
            callback: (moderated: Boolean?, exception: Exception?) -> Unit
        ) {
            val qnaId = qNaActiveReference?.get()?.await()?.value.toString()
            val settings = getSettingsSync()
            // Missing settings are treated as unmoderated for choosing the path and the state.
            val isModerated = settings?.isQnaModerated ?: false
            val child = if (isModerated) PENDING_QUESTIONS else QUESTIONS
            val userId = firebaseInfo.currentUserId
            val user = LiveEngagementUser(
                userId,
                "https://images.example/portrait/defaults-blue_75x75.png",
                VHXApplication.preferences.userName

            )
            qNaDatabase?.child(qnaId)?.child(child)?.push()
                ?.let { dbReff ->
                    val id = dbReff.key
                    dbReff.setValue(
                        Question(
                            id,
                            text,
                            if (isModerated) PENDING else ASKED,
                            user = if (askAnonymously) null else user,
                            anonymous = askAnonymously,
                            isQnaModerated = settings?.isQnaModerated
                        )
                    )
                }?.addOnSuccessListener {
                    callback(settings?.isQnaModerated, null)
                }?.addOnFailureListener {
                    callback(settings?.isQnaModerated, it)
                }
        }

        /**
         * Suspending one-shot read of settings/<roomRash>. getSettings below does the same read
         * with a callback.
         */
        private suspend fun getSettingsSync(): QnASettings? {
            return firebaseDatabase?.reference?.child(SETTINGS)?.child(firebaseInfo.roomRash)?.get()
                ?.await()
                ?.getValue(object : GenericTypeIndicator<QnASettings>() {})
        }

        /**
         * Calls back with null on failure or when the settings cannot be decoded. If Firebase is
         * not configured, it makes no call at all.
         */
        fun getSettings(callback: (QnASettings?) -> Unit) {
            firebaseDatabase?.reference?.child(SETTINGS)?.child(firebaseInfo.roomRash)?.get()
                ?.addOnSuccessListener { snapShot ->
                    val settings = snapShot?.getValue(object : GenericTypeIndicator<QnASettings>() {})
                    callback(settings)
                }?.addOnFailureListener {
                    callback(null)
                }
        }
    }

    object FirebasePolls {

        /**
         * Calls back only when the poll decodes. A failed read or an undecodable value produces no
         * callback.
         */
        private fun getPollById(id: String, callback: (poll: Poll) -> Unit) {
            pollsDatabase?.child(id)?.get()?.addOnSuccessListener { snapShot ->
                snapShot?.getValue(Poll::class.java)?.let {
                    callback(it)
                }
            }?.addOnFailureListener { }
        }

        /**
         * Reads every option of the active poll in key order and reports the first option holding
         * a vote whose userId is the current user, as PollAnswer(activePollId, optionId). For
         * example, if the user is found under option 1's votes, the result is PollAnswer(activeId,
         * "1"). Options without optionText are ignored.
         */
        private fun getVotedPoll(callback: (pollAnswer: PollAnswer?) -> Unit) {
            pollsActiveReference?.get()?.addOnSuccessListener { getPollsActiveReference ->
                pollsDatabase?.child(getPollsActiveReference.value.toString())
                    ?.child(NODE_OPTIONS)?.orderByKey()?.addListenerForSingleValueEvent(
                        object : ValueEventListener {
                            override fun onCancelled(error: DatabaseError) {}

                            override fun onDataChange(snapshot: DataSnapshot) {
                                val optionsList = mutableListOf<PollAnswer.Option>()

                                snapshot.children.forEach { pollOptionSnapshot ->
                                    val votesList = mutableSetOf<PollAnswer.Option.Vote?>()
                                    val pollOptionText =
                                        pollOptionSnapshot.child("optionText").getValue(String::class.java)
                                            ?: return@forEach

                                    pollOptionSnapshot.child("votes").run {
                                        children.forEach { voteSnapshot ->
                                            val vote = PollAnswer.Option.Vote(
                                                userId =
                                                voteSnapshot.child("userId").getValue(String::class.java),
                                                selectedAt =
                                                voteSnapshot.child("selectedAt").getValue(String::class.java),
                                            )
                                            votesList.add(vote)
                                        }
                                    }

                                    optionsList.add(
                                        PollAnswer.Option(
                                            id = pollOptionSnapshot.key,
                                            optionText = pollOptionText,
                                            votes = votesList
                                        )
                                    )
                                }

                                // Reports the option the current user voted for, or null if none
                                optionsList.forEach { option ->
                                    option.votes?.forEach { vote ->
                                        if (vote?.userId == firebaseInfo.currentUserId) {
                                            // This return leaves onDataChange at the first match,
                                            // so callback(null) below runs only when no option
                                            // holds the user's vote.
                                            return callback(
                                                PollAnswer(
                                                    getPollsActiveReference.value.toString(),
                                                    option.id
                                                )
                                            )
                                        }
                                    }
                                }

                                callback(null)
                            }
                        }
                    )
            }?.addOnFailureListener { }
        }

        var userVotes: MutableMap<String, String> = mutableMapOf()

        /**
         * Writes options/<index>/votes/<userId>/userId = userId in the active poll, using the
         * index as the option key. For example, index 2 writes under options/2. One user has at
         * most one entry per option, and other options are not touched. The callback gets true
         * when the write completes without error.
         */
        fun vote(index: Int, callback: (result: Boolean) -> Unit) {
            // The callback receives false if reading the active poll id fails.
            pollsActiveReference?.get()?.addOnSuccessListener { pollsActiveReference ->
                val userId = firebaseInfo.currentUserId
                pollsDatabase?.child(pollsActiveReference.value.toString())
                    ?.child(NODE_OPTIONS)?.child("$index")
                    ?.child("votes")?.child(userId)?.child(USER_ID)?.setValue(userId) { err, _ ->
                        callback(err == null)
                    }
            }?.addOnFailureListener { callback(false) }
        }

        /**
         * Chains three reads: the active poll id, the user's answer, then the poll itself. When an
         * answer exists, every option is unselected and the matching option is marked selected
         * before the callback. Otherwise the options keep the selected values they decoded with. A
         * failed read or an undecodable poll means the callback never fires.
         */
        fun getPoll(callback: (poll: Poll) -> Unit) {
            pollsActiveReference?.get()?.addOnSuccessListener { getPollsActiveReference ->
                val id = getPollsActiveReference.value.toString()
                getVotedPoll { pollAnswer ->
                    getPollById(id) { poll ->
                        if (pollAnswer != null) {
                            poll.options?.forEach { option ->
                                option.selected = false
                            }
                            poll.options?.firstOrNull { option ->
                                option.id == pollAnswer.id
                            }?.selected = true
                        }
                        callback(poll)
                    }
                }
            }?.addOnFailureListener { }
        }
    }

    /**
     * firebaseInfo is set first because sign-in uses its jwt and the listener paths use its room
     * id. The named app is created only if no app with that name is registered and the app id, API
     * key and database URL are all non-empty. Sign-in finishes or gives up before listeners
     * attach, and updateListeners = false refreshes identity and token without touching listeners.
     */
    suspend fun configure(authResponse: LiveEngagementAuthResponse, updateListeners: Boolean = true) {
        firebaseInfo = FirebaseInfo(
            currentRoomId = authResponse.roomId,
            currentUserId = authResponse.liveEngagementUser.id.orEmpty(),
            jwt = authResponse.firebase.jwt,
            roomRash = authResponse.roomHash
        )

        if (!isFirebaseInitialized()) {
            with(authResponse.firebase.liveEngagementConfig) {
                if (androidAppId.isNotEmpty() && apiKey.isNotEmpty() && databaseUrl.isNotEmpty()) {
                    val options: FirebaseOptions = FirebaseOptions.Builder()
                        .setApplicationId(androidAppId)
                        .setApiKey(apiKey)
                        .setDatabaseUrl(databaseUrl)
                        .build()

                    firebaseApp = FirebaseApp.initializeApp(
                        VHXApplication.context,
                        options,
                        LIVE_CHAT_FIREBASE_INSTANCE
                    )
                }
            }

        }

        // When firebaseApp is still null, this returns at once and listener setup finds no
        // references to attach.
        updateUserCustomToken()

        if (updateListeners) {
            setupFirebaseListeners()
        }
    }

    /**
     * Sign in to Firebase with a custom token.
     *
     * Catches FirebaseException instead of Exception so coroutine cancellation
     * still propagates. Auth failures (e.g. invalid token) are logged through
     * SentryLogcatAdapter without retrying; network failures are retried after
     * each delay in retryDelaysMs before giving up.
     */
    private suspend fun updateUserCustomToken() {
        val auth = firebaseAuth ?: return
        // Two delays allow up to three attempts. Attempt 0 fails and waits 500 ms, attempt 1 fails
        // and waits 1500 ms, and when attempt 2 fails, attempt equals the size 2, so it logs and
        // returns.
        val retryDelaysMs = longArrayOf(500, 1500)
        var attempt = 0
        while (true) {
            try {
                auth.signInWithCustomToken(firebaseInfo.jwt).await()
                return
            } catch (e: FirebaseAuthException) {
                // Token problems are not retriable — surface to Sentry and bail.
                SentryLogcatAdapter.w("LiveEngagementFirebase", "signInWithCustomToken failed (non-retriable)", e)
                return
            } catch (e: FirebaseException) {
                // Only FirebaseExceptions that are not auth errors reach this branch, because the
                // FirebaseAuthException clause above catches that subclass first. A network
                // exception, or a message mentioning "connection", counts as transient.
                val isRetriable = e is FirebaseNetworkException ||
                    e.message?.contains("connection", ignoreCase = true) == true
                if (!isRetriable || attempt >= retryDelaysMs.size) {
                    SentryLogcatAdapter.w("LiveEngagementFirebase", "signInWithCustomToken failed after ${attempt + 1} attempt(s)", e)
                    return
                }
                SentryLogcatAdapter.w("LiveEngagementFirebase", "signInWithCustomToken attempt ${attempt + 1} failed, retrying", e)
                delay(retryDelaysMs[attempt])
                attempt++
            }
        }
    }

    /**
     * Checks the process-wide Firebase app registry by name, not the firebaseApp field.
     */
    private fun isFirebaseInitialized() =
        FirebaseApp.getApps(VHXApplication.context).any { it.name == LIVE_CHAT_FIREBASE_INSTANCE }

    fun updateUserName(userName: String) {
        _firebaseUserNameFlow.value = userName
    }

    /**
     * Detaches before resetting firebaseInfo, because the reference getters build their paths from
     * the current room id. It signs out but keeps the app and the subscriber lists, so a later
     * configure can reuse them.
     */
    fun leaveRoom() {
        if (!isFirebaseInitialized()) return
        detachListeners()
        firebaseAuth?.signOut()
        firebaseInfo = FirebaseInfo()
    }

    /**
     * Also empties the subscriber lists and deletes the named app, so the next configure has to
     * initialize it again. The pause flag is cleared so that the next setup attaches listeners.
     */
    fun disconnect() {
        fetchingPaused = false
        if (isFirebaseInitialized()) {
            firebaseAuth?.signOut()
            firebaseInfo = FirebaseInfo()
            clearEventListeners()
            firebaseApp?.delete()
        }
    }

    /**
     * Resume fetching. Only re-attaches listeners when they were actually paused.
     * Returns true only if listeners were re-attached.
     */
    fun resumeFetching(): Boolean {
        // Returns at once when fetching was not paused, so it never attaches listeners a second
        // time.
        if (!fetchingPaused) return false
        fetchingPaused = false
        // The pause flag is already cleared at this point, so even when no room is set, a later
        // configure will attach listeners.
        if (!isFirebaseInitialized() || firebaseInfo.currentRoomId.isEmpty()) return false
        attachListeners()
        return true
    }

    fun pauseFetching() {
        // The flag is set even when there is no room, so a configure that runs while paused leaves
        // listeners detached until resumeFetching.
        fetchingPaused = true
        if (!isFirebaseInitialized() || firebaseInfo.currentRoomId.isEmpty()) return
        detachListeners()
    }

    /**
     * Only stores the listener. The database subscription happens the next time attachListeners
     * runs.
     */
    fun setBannedListener(valueListener: ValueEventListener) {
        bannedListener = valueListener
    }

    fun setQnAActiveListener(valueListener: ValueEventListener) {
        qNaActiveListener = valueListener
    }

    fun setPollsActiveListener(valueListener: ValueEventListener) {
        pollsActiveListener = valueListener
    }

    fun setChatActiveListener(valueListener: ValueEventListener) {
        chatActiveListener = valueListener
    }

    /**
     * Empties only the app-side subscriber lists. The Firebase listeners stay attached and keep
     * delivering into empty lists.
     */
    fun clearEventListeners() {
        chatEventListenerList.clear()
        pollsEventListenerList.clear()
        qNaEventListenerList.clear()
    }

    private fun setupFirebaseListeners() {
        // Detaching first means that repeated configure calls do not register the same Firebase
        // listeners twice.
        detachListeners()
        if (fetchingPaused) return
        attachListeners()
    }

    private fun detachListeners() {
        // removeEventListener needs the same listener object that was added, which is why the
        // three child listeners are fixed fields.
        pollsDatabase?.apply { removeEventListener(pollEventListener) }
        qNaDatabase?.apply { removeEventListener(qNaEventListener) }
        chatDatabase?.apply { removeEventListener(chatEventListener) }
        qNaActiveListener?.also { qNaActiveReference?.apply { removeEventListener(it) } }
        pollsActiveListener?.also { pollsActiveReference?.apply { removeEventListener(it) } }
        chatActiveListener?.also { liveChatActiveReference?.apply { removeEventListener(it) } }
        bannedListener?.also { bannedUsersReference?.apply { removeEventListener(it) } }
    }

    private fun attachListeners() {
        pollsDatabase?.apply { addChildEventListener(pollEventListener) }
        qNaDatabase?.apply { addChildEventListener(qNaEventListener) }
        // Chat is subscribed only to the newest 100 messages by key. Attaching replays those 100
        // through onChildAdded, and with limitToLast, a message pushed out of the window by a
        // newer one is reported through onChildRemoved. Older messages come from
        // getLiveChatMessages.
        chatDatabase?.apply { orderByKey().limitToLast(100).addChildEventListener(chatEventListener) }
        qNaActiveListener?.also { qNaActiveReference?.apply { addValueEventListener(it) } }
        pollsActiveListener?.also { pollsActiveReference?.apply { addValueEventListener(it) } }
        chatActiveListener?.also { liveChatActiveReference?.apply { addValueEventListener(it) } }
        bannedListener?.also { bannedUsersReference?.apply { addValueEventListener(it) } }
    }

    /**
     * New subscribers receive only events delivered after they are added. Earlier messages are not
     * replayed to them.
     */
    fun addChatEventListener(eventListener: EventListener<LiveChatMessage>) {
        chatEventListenerList.add(eventListener)
    }

    fun addPollsEventListener(eventListener: EventListener<Poll>) {
        pollsEventListenerList.add(eventListener)
    }

    fun addQnAEventListener(eventListener: EventListener<QnA>) {
        qNaEventListenerList.add(eventListener)
    }
}
