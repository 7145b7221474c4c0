/*
 * Kinds of device lock event stored in pending records.
 */
package com.Quavafen.core.database

enum class LockEventType { UNLOCK, LOCK }
