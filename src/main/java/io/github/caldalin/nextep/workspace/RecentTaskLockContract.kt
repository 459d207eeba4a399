/*
 * Packs recent tasks into bundles and exchanges them with the launcher through permission-guarded
 * ordered broadcasts that share the sender's identity. The launcher's reply comes back as per-task
 * booleans passed to a callback. request checks the home package, sends one ordered broadcast and
 * waits for its final receiver or a timeout, whichever comes first. decode reverses encode using
 * the same keys, and isFrom lets a receiver check who sent a broadcast.
 */
package io.github.caldalin.nextep.workspace

import android.app.BroadcastOptions
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import io.github.caldalin.nextep.trigger.TriggerBroadcastContract

/** Broadcast contract for recent-task locks between Next Ep and the launcher. */
internal object RecentTaskLockContract {
  const val TOGGLE = "io.github.caldalin.nextep.action.TOGGLE_RECENT_TASK_LOCK"
  const val QUERY = "io.github.caldalin.nextep.action.QUERY_RECENT_TASK_LOCKS"
  const val CLEAR = "io.github.caldalin.nextep.action.CLEAR_UNLOCKED_RECENT_TASKS"
  const val LAUNCHER = "com.android.launcher"
  const val PERMISSION = "android.permission.MANAGE_ACTIVITY_TASKS"
  const val CHANGED = "io.github.caldalin.nextep.action.RECENT_TASK_LOCKS_CHANGED"
  const val TARGETS = "tasks"
  const val LOCKED = "locked"
  const val REMOVED = "removed"
  const val RESULT_OK = 0x8984
  const val MAX_TARGETS = 36
  fun encode(task: SelectedRecentTask) = Bundle().apply {
    putInt("id", task.taskId)
    putInt("user", task.userId)
    putString("component", task.component.flattenToString())
  }

  /**
   * Returns null unless the id is positive, the user is non-negative and the component string
   * parses; missing ints default to -1 and so fail the check.
   */
  fun decode(bundle: Bundle): SelectedRecentTask? {
    val id = bundle.getInt("id", -1)
    val user = bundle.getInt("user", -1)
    val component = bundle.getString("component")?.let(ComponentName::unflattenFromString)
    return if (id > 0 && user >= 0 && component != null) {
      SelectedRecentTask(id, user, component)
    } else null
  }

  /**
   * True only when both the sender's package and its uid match the installed package; a failed
   * lookup, such as an unknown package, gives false.
   */
  fun isFrom(context: Context, receiver: BroadcastReceiver, packageName: String) =
    receiver.sentFromPackage == packageName &&
      runCatching {
        receiver.sentFromUid ==
          context.packageManager.getApplicationInfo(packageName, 0).uid
      }.getOrDefault(false)

  fun request(
    context: Context,
    action: String,
    tasks: List<SelectedRecentTask>,
    result: (BooleanArray?) -> Unit,
  ) {
    // Any home app other than the launcher package gets null at once, and nothing is sent.
    if (TriggerBroadcastContract.resolveHomePackage(context) != LAUNCHER) {
      result(null)
      return
    }
    val handler = Handler(Looper.getMainLooper())
    val resultKey = if (action == CLEAR) REMOVED else LOCKED
    // Lets the callback run at most once across the reply, the timeout and a send failure; the
    // reply and the timeout both run on the main looper.
    var done = false
    val timeout = Runnable {
      if (!done) {
        done = true
        result(null)
      }
    }
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(receiverContext: Context, intent: Intent) {
        handler.removeCallbacks(timeout)
        if (done) return
        done = true
        val values =
          if (resultCode == RESULT_OK) getResultExtras(false)?.getBooleanArray(resultKey) else null
        // A result code other than RESULT_OK, a missing array, or an array whose length differs
        // from tasks (for example two flags for three tasks) all yield null.
        result(values?.takeIf { it.size == tasks.size })
      }
    }
    handler.postDelayed(timeout, 2_000)
    runCatching {
      context.sendOrderedBroadcast(
        Intent(action)
          .setPackage(LAUNCHER)
          .putParcelableArrayListExtra(TARGETS, ArrayList(tasks.map(::encode))),
        PERMISSION,
        shareIdentity(),
        receiver,
        handler,
        0,
        null,
        null,
      )
    }.onFailure {
      handler.removeCallbacks(timeout)
      if (!done) {
        done = true
        result(null)
      }
    }
  }

  fun notifyChanged(context: Context) {
    // Tell SystemUI that the set of locked recent tasks changed.
    context.sendBroadcast(
      Intent(CHANGED).setPackage("com.android.systemui"),
      PERMISSION,
      shareIdentity(),
    )
  }

  private fun shareIdentity(): Bundle =
    BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle()
}
