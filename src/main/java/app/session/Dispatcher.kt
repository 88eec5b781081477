package app.session

import java.util.concurrent.Executor

/** Runs posted auth requests and their replies on [executor]. */
class Dispatcher(executor: Executor) : Executor by executor
