package ch.bruker.debug;

import ch.bruker.util.BUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

/**
 * Reports the memory use of this JVM.
 */
public final class HeapDumper {

	private HeapDumper() {
	}

	/**
	 * Prints the used, committed and maximum heap and non-heap memory in kB.
	 */
	public static void printJavaMemoryUsage() {
		MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		MemoryUsage nonHeap = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
		BUtil.println("Java memory usage: heap " + toKb(heap) + ", non-heap " + toKb(nonHeap));
	}

	private static String toKb(MemoryUsage usage) {
		return "used " + usage.getUsed() / 1024 + " kB, committed " + usage.getCommitted() / 1024
				+ " kB, max " + usage.getMax() / 1024 + " kB";
	}
}
