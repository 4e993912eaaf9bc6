package com.mivorio.dev628627.app696305;

/**
 * The type of the screens' cache helper field, which holds no helper yet (it is only ever set to
 * null).
 */
final class PendingTask {
    private PendingTask() {
    }
}
