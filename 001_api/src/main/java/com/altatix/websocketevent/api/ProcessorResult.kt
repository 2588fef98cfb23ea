package com.altatix.websocketevent.api

/**
 * Result of processor execution that controls the processing chain.
 * 
 * @param T The type of value being processed
 * @param value The potentially transformed value
 * @param continueChain Whether to continue with next processor in chain
 */
data class ProcessorResult<T>(
    val value: T,
    val continueChain: Boolean = true
) {
    /**
     * continueWith and stop differ only in continueChain; both keep the value, so a processor that
     * stops the chain still hands back its result.
     */
    companion object {
        /**
         * Create a result that continues with the given value
         */
        fun <T> continueWith(value: T) = ProcessorResult(value, true)
        
        /**
         * Create a result that stops processing chain
         */
        fun <T> stop(value: T) = ProcessorResult(value, false)
    }
}
