package stub;

import com.ibm.btt.base.BTTOperation;
import com.ibm.btt.base.DataField;
import com.ibm.btt.base.KeyedCollection;
import com.ibm.btt.base.OperationStep;
import com.icbc.ecmp.newbase.ICBCServerOperation;

/**
 * Example host, standing in for a BTT application: it builds one operation and runs its steps,
 * setting each step's return code on the operation and then calling the step's postExecute.
 * Usage: ExampleHost [-server] [-ip=CLIENT_IP] OPERATION STEP:RC[:PARAM=VALUE]...
 * -server makes the operation an ICBCServerOperation; -ip fills the context field "clientIp";
 * a step's params are on<N>Do, onOtherDo and alias, for example checkPin:1:on0Do=pay:onOtherDo=fail:alias=Check.
 */
public class ExampleHost {

	public static void main(String[] args) throws Exception {
		int i = 0;
		boolean server = false;
		KeyedCollection context = new KeyedCollection();
		for (; args[i].startsWith("-"); i++) {
			if (args[i].equals("-server"))
				server = true;
			else if (args[i].startsWith("-ip="))
				context.addElement("clientIp", new DataField(args[i].substring(4)));
			else
				throw new IllegalArgumentException(args[i]);
		}
		BTTOperation operation = server ? new ICBCServerOperation(args[i], context) : new BTTOperation(args[i], context);
		for (i++; i < args.length; i++) {
			String[] parts = args[i].split(":");
			KeyedCollection params = new KeyedCollection();
			for (int j = 2; j < parts.length; j++) {
				int eq = parts[j].indexOf('=');
				params.addElement(parts[j].substring(0, eq), new DataField(parts[j].substring(eq + 1)));
			}
			OperationStep step = new OperationStep(parts[0], operation, params);
			operation.setOperationStepRC(Integer.parseInt(parts[1]));
			step.postExecute(null);
		}
		// The aspect's sender thread is a daemon: give it a moment to send, then end.
		Thread.sleep(1000);
	}
}
