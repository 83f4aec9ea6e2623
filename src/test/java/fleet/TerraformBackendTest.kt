/*
 * Tests the Terraform backend through the LspServer that startTerraformBackend returns. It covers
 * document selection and capabilities, initialization options read from .fleet/settings.json,
 * full-text document sync, hover and code-lens conversion, the warning shown when formatting needs
 * the Terraform CLI, and finding, installing or rejecting the terraform-ls binary. Notifications
 * are checked through the db.entities of the PluginScope field.
 */
package fleet

import andel.text.Text
import com.sun.net.httpserver.HttpServer
import fleet.api.*
import fleet.api.workspace.document.MediaType
import fleet.common.notifications.*
import fleet.common.topology.Host
import fleet.kernel.plugins.PluginScope
import fleet.plugins.terraform.common.TerraformNotificationRequest.*
import fleet.protocol.code.daemon.DaemonApi.*
import fleet.workspace.lsp.*
import fleet.workspace.lsp.api.*
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.*
import kotlin.io.path.createTempDirectory
import kotlin.test.*
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError

class TerraformBackendTest {
  private val scope = PluginScope()
  /**
   * Loads the plugin, runs its terraform controller and takes the last LspServer it served.
   */
  private val server = runBlocking { startTerraformBackend(scope) }
  private val dir = createTempDirectory().toFile()

  @Test fun servesTerraformDocuments() {
    assertEquals("terraform-ls", server.id)
    // A language id is expected only for a .tf file with subtype terraform and a .tfvars file with
    // terraform-vars; a .tf file with another subtype and a .hcl file both give null.
    assertEquals(listOf("terraform", "terraform-vars", null, null),
      listOf("a.tf" to "terraform", "a.tfvars" to "terraform-vars", "a.tf" to "plain", "a.hcl" to "terraform")
        .map { (path, type) -> server.documentSelector(DocumentLocation(FileAddress(path)), MediaType("text", type))?.languageId })
    for (capability in listOf("hcl-blockType", "linkSupport = true", "showReferencesCommandId")) assertContains("${server.capabilities}", capability)
    // Only "." is expected to start a new completion sequence.
    assertEquals(setOf("."), server.completionMiddleware.completionSequencePoints())
  }

  @Test fun initializationOptionsComeFromSettings() {
    val roots = listOf(ProtocolPath(dir))
    // With no settings file, only .fleet is ignored for indexing.
    assertEquals("{indexing={ignoreDirectoryNames=[.fleet]}}", "${server.initializationOptions(roots)}")
    File(dir, ".fleet/settings.json").apply { parentFile.mkdir() }.writeText("""{"editor.tabs": 2, "terraform-ls.indexing.ignoreDirectoryNames": ["build"]}""")
    // The list from the setting is kept and .fleet is appended after it; editor.tabs lacks the
    // prefix and is left out.
    assertEquals("{indexing={ignoreDirectoryNames=[build, .fleet]}}", "${server.initializationOptions(roots)}")
  }

  @Test fun documentSyncAndElementInfo() {
    val document = VersionedTextDocumentIdentifier("a.tf", 2)
    // An incremental edit that replaces character 0 with "y" must become one change carrying the
    // whole current text.
    assertEquals(DidChangeTextDocumentParams(document, listOf(TextDocumentContentChangeEvent("y = 1"))),
      server.didChangeDocumentMiddleware.didChange(DidChangeTextDocumentParams(document, listOf(TextDocumentContentChangeEvent(Range(Position(0, 0), Position(0, 1)), "y"))), Text("y = 1")))
    // A markdown hover gives its text; an empty hover gives null.
    for (markdown in listOf("**resource** _Block_", null)) assertEquals(markdown, server.elementInfoMiddleware(Hover(MarkupContent("markdown", markdown ?: ""))))
  }

  @Test fun codeLensBecomesUsageCount() {
    fun highlight(command: String, line: Int) =
      server.codeLens2Highlight(7, Text("a {\n}"), "a.tf", CodeLens(Range(Position(0, 2), Position(line, 1)), Command("3 references", command), null))
    // Offsets: the start is 2, and the end is 3 + 1 (the length of "a {" plus its newline) + 1 =
    // 5; "3 references" becomes a clickable usage count of 3.
    assertEquals(Highlight.CodeVisionInfo(7, 2, 5, listOf(CodeVisionElementData.UsagesCountCodeVisionElementData(3, true))), highlight("client.showReferences", 1))
    assertNull(highlight("client.showReferences", 2) ?: highlight("terraform.runTests", 1))
  }

  @Test fun formattingWithoutCliWarns() {
    // An unrelated formatting error must add no entity.
    server.formatterMiddleware.onResponseError(ResponseError(1, "invalid syntax", null))
    assertEquals(listOf(), scope.db.entities)
    server.formatterMiddleware.onResponseError(ResponseError(1, "Terraform (CLI) is required. Please install Terraform or make it available in \$PATH", null))
    // The CLI-required message must add exactly one notification, of type WARNING.
    assertEquals(BackendNotificationType.WARNING, (scope.db.entities.single() as SharedBackendNotificationEntity).notificationType)
  }

  @Test fun terraformLsIsFoundOrInstalled() = runBlocking<Unit> {
    var status = 200
    // Port 0 picks a free port; the handler reads status on each request, so later assignments
    // change its answers.
    val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    http.createContext("/") { exchange ->
      exchange.sendResponseHeaders(status, 0)
      val body = exchange.responseBody
      // Answers 200 with a zip holding one terraform-ls script that prints 0.31.5, or otherwise
      // answers with a plain error body.
      if (status == 200) ZipOutputStream(body).use { it.putNextEntry(ZipEntry("terraform-ls")); it.write("#!/bin/sh\necho 0.31.5".toByteArray()) }
      else body.use { it.write("Content not available in your region".toByteArray()) }
    }
    http.start()
    // These properties send downloads to the local server and make dir the home directory, under
    // which terraform-ls is installed.
    System.setProperty("fleet.download.mirror", "http://127.0.0.1:${http.address.port}")
    System.setProperty("user.home", "$dir")
    val installed = File(dir, ".fleet/lsp/terraform-ls/terraform-ls")
    suspend fun executable() = server.module(Host(), listOf()).file
    // Nothing is installed yet, so the first call must download the binary and return its path.
    assertEquals(installed, executable())
    status = 451
    executable()
    // While the binary is present, a failing download must not raise a notification.
    assertEquals(listOf(), scope.db.entities)
    installed.writeText("#!/bin/sh\necho 0.9.0")
    executable()
    // A binary reporting version 0.9.0 must raise exactly one TerraformLsNotAvailable
    // notification.
    assertIs<TerraformLsNotAvailable>(scope.db.entities.single())
    installed.delete()
    http.stop(0)
    // With no binary and no server, resolving the executable must throw LspConfigurationException.
    assertFailsWith<LspConfigurationException> { executable() }
  }
}
