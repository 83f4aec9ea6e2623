/*
 * Supplies the terraform-ls language server: it installs a pinned release from the HashiCorp
 * download site and turns server code lenses into editor highlights. findExecutable passes the
 * artifact, its install path and currentVersionDate to install. currentVersionDate runs the
 * installed binary with --version and compares the output with latestVersion through
 * versionPattern and versionIsOlder. A download refused with a regional block creates a shared
 * notification request in the plugin scope.
 */
package fleet.plugins.terraform.workspace

import andel.text.Text
import fleet.api.Arch
import fleet.api.DownloadFailure
import fleet.api.DownloadResult
import fleet.api.Os
import fleet.api.Platform
import fleet.api.ProtocolPath
import fleet.api.exists
import fleet.api.exec.process
import fleet.api.readAllBytes
import fleet.common.topology.Host
import fleet.kernel.newShared
import fleet.kernel.plugins.PluginScope
import fleet.lldb.workspace.Artifact
import fleet.lldb.workspace.ConfigurationException
import fleet.lldb.workspace.install
import fleet.plugins.terraform.common.TerraformNotificationRequest
import fleet.protocol.code.daemon.DaemonApi
import fleet.util.logging.logger
import fleet.workspace.lsp.LspConfigurationException
import fleet.workspace.lsp.languageServerInstallationPath
import fleet.workspace.lsp.toOffset
import java.lang.module.ModuleDescriptor.Version
import java.time.LocalDate
import org.eclipse.lsp4j.CodeLens

private val logger = logger<TerraformLs>()

object TerraformLs {

    // Accepts a bare major.minor.patch triple, optionally followed by a suffix, so '0.30.1-beta+x'
    // matches, but 'v0.30.1' or extra words do not.
    private val versionPattern = Regex("^(\\d+\\.\\d+\\.\\d+)([-+]\\w+([-+.]\\w+)*)?$")
    // The same pinned version names the download URL and is the threshold for deciding that an
    // installed binary is older.
    internal const val latestVersion = "0.31.5"
    private val latestVersionDate = LocalDate.parse("2023-09-04")
    private val terraformLsArtifact = object : Artifact(
        "terraform-ls",
        "Terraform Language Server",
        latestVersionDate,
        true
    ) {
        // The date argument is ignored, so the URL always targets latestVersion; Linux on aarch64
        // gives terraform-ls_0.31.5_linux_arm64.zip, and any other OS or architecture throws
        // IllegalStateException.
        override fun getDownloadUrl(platform: Platform, date: LocalDate): String {
            val os = when (platform.os) {
                Os.Windows -> "windows"
                Os.Linux -> "linux"
                Os.Macos -> "darwin"
                else -> error("Unsupported os ${platform.os}")
            }
            val arch = when (platform.arch) {
                Arch.x86_64 -> "amd64"
                Arch.aarch64 -> "arm64"
                else -> error("Unsupported arch ${platform.arch}")
            }

            return "https://releases.hashicorp.com/terraform-ls/${TerraformLs.latestVersion}/terraform-ls_${TerraformLs.latestVersion}_${os}_${arch}.zip"
        }
    }

    val executableArguments: List<String>
        get() = listOf("serve")

    // Returns installPath once install finishes. ConfigurationException is rethrown as
    // LspConfigurationException, and other exceptions propagate unchanged.
    suspend fun findExecutable(host: Host, pluginScope: PluginScope): ProtocolPath {
        val installPath = languageServerInstallationPath(host.fs.fs, terraformLsArtifact.id)
        try {
            // Only a 4xx HTTP error whose body contains the region text creates
            // TerraformLsNotAvailable, and it is created asynchronously in the plugin scope. Other
            // failures are not reported here.
            install(terraformLsArtifact, host, installPath, ::currentVersionDate) {
                if (it is DownloadResult.Failed) {
                    val failure = it.failure
                    if (failure is DownloadFailure.HttpError &&
                        failure.status in 400..499 &&
                        failure.body.contains("Content not available in your region")
                    ) {
                        pluginScope.changeAsync {
                            newShared(TerraformNotificationRequest.TerraformLsNotAvailable::class)
                        }
                    }
                }
            }
        } catch (ex: ConfigurationException) {
            throw LspConfigurationException(ex.message ?: "Error while searching for terraform-ls artifact")
        }

        return installPath
    }

    // Returns LocalDate.MIN only when the installed binary reports a version older than
    // latestVersion. A missing binary, a failed run, unparsable output or a current version all
    // give null.
    internal suspend fun currentVersionDate(host: Host, terraformLsPath: ProtocolPath): LocalDate? {
        if (!host.fs.fs.exists(terraformLsPath)) {
            if (logger.isDebugEnabled) {
                logger.debug("terraform-ls binary doesn't exist in ${terraformLsPath.joinToString()}")
            }
            return null
        }

        // run binary with '--version' to parse if version is older
        val (stdout, stderr) = try {
            // Both streams are read to the end, and any exception from launching or reading is
            // logged and gives null.
            val process = host.exec.process(terraformLsPath.joinToString(), "--version")

            val stdout = process.stdout.readAllBytes().decodeToString()
            val stderr = process.stderr.readAllBytes().decodeToString()
            stdout to stderr
        } catch (e: Exception) {
            if (logger.isWarnEnabled) {
                logger.warn(e, "Cannot run `$terraformLsPath --version`")
            }
            return null
        }

        val isOlder = versionIsOlder(stdout)
        if (isOlder == null) {
            if (logger.isWarnEnabled) {
                logger.warn("Unable to parse terraform-ls version from output: '${stdout}' (stderr: '${stderr}')")
            }
            return null
        }

        // Output '0.30.0' is below 0.31.5 and yields MIN, while '0.31.5' gives false and yields
        // null.
        return if (isOlder) LocalDate.MIN else null
    }

    private fun versionIsOlder(version: String): Boolean? {
        // Trimming drops the trailing newline of the command output, which would otherwise fail
        // the anchored pattern.
        val trimmedVersion = version.trim()
        return if (trimmedVersion.matches(versionPattern)) {
            // Version compares numeric parts as numbers, so 0.9.0 counts as older than 0.31.5,
            // which a plain string comparison would get wrong.
            Version.parse(trimmedVersion) < Version.parse(latestVersion)
        } else null
    }

    // Handles only 'client.showReferences' lenses. The first space-separated word of the title is
    // the usage count, so '3 references' gives 3 over the lens range. A range position that cannot
    // become an offset gives null.
    fun codeLens2Highlight(id: Long, text: Text, codeLens: CodeLens): DaemonApi.Highlight? {
        val startOffset = codeLens.range.start.toOffset(text) ?: return null
        val endOffset = codeLens.range.end.toOffset(text) ?: return null

        // A lens with no command reaches the else branch through the null-safe access.
        return when (codeLens.command?.command) {
            "client.showReferences" -> {
                val usageCount = codeLens.command.title.split(' ').first().toInt()
                DaemonApi.Highlight.CodeVisionInfo(
                    id, startOffset.toInt(), endOffset.toInt(), listOf(
                        DaemonApi.CodeVisionElementData.UsagesCountCodeVisionElementData(usageCount, true)
                    )
                )
            }
            else -> {
                if (logger.isDebugEnabled) {
                    logger.debug("Code Lens '${codeLens.command?.command}' is not supported at the moment.")
                }
                null
            }
        }
    }

}
