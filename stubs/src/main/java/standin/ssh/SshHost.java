/*
 * Stand-in for the SSH server of a JAC's host (its operating system, which the Service GUI logs in to
 * for the controller's log files). It serves, on ADDRESS:PORT, the one user and password given: "scp
 * -f FILE" copies a file of this machine, any other command runs in the shell (the GUI lists files
 * with "ls PATTERN"). Over Apache MINA sshd; its host key is made at the start.
 *
 *   java -cp <jar> standin.ssh.SshHost ADDRESS PORT USER PASSWORD
 */
package standin.ssh;

import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;

public class SshHost {

	public static void main(String[] args) throws Exception {
		SshServer server = SshServer.setUpDefaultServer();
		server.setHost(args[0]);
		server.setPort(Integer.parseInt(args[1]));
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((user, password, session) -> user.equals(args[2]) && password.equals(args[3]));
		server.setCommandFactory(new ScpCommandFactory.Builder().withDelegate(ProcessShellCommandFactory.INSTANCE).build());
		server.start();
		System.out.println("SSH on " + args[0] + ":" + args[1]);
		Thread.currentThread().join();
	}
}
