package scheduling

import backends.BackendLookup
import eventstore.EventStoreHandle
import java.util.concurrent.Executor
import workers.WorkScheduling

/** Schedules events: runs on [executor], sends through [backends], plans work with [scheduling], keeps events in the stores. */
class EventScheduler(
    val executor: Executor,
    val backends: BackendLookup,
    val scheduling: WorkScheduling,
    val eventStore: EventStoreHandle,
    val guard: EventStoreHandle
)
