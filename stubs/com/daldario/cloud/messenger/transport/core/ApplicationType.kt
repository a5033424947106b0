// Stand-in for the chat vendor's messenger transport (not served by any registry): the kind of application that connects.
package com.daldario.cloud.messenger.transport.core

enum class ApplicationType {
    MESSENGER_SDK
}
