// Stand-in for the host IDE's API of package com.jetbrains.plugins.remotesdk.target.vagrant, written from this project's calls.
package com.jetbrains.plugins.remotesdk.target.vagrant

/** The stand-in has no Vagrant targets: only the type our adjuster checks. */
abstract class VagrantEnvironmentRequest {
  var isForcedPtyAllocation: Boolean = false
}
