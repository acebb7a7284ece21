/*
 * Runs compiled scripts in the "XSE0" version 0.8 format, up to 100 at once, each in a slot with
 * its own code, value stack, function table and host-name table. loadScript reads a file from a
 * pak archive or a resource into a free slot and calls start, which points pc at the main function
 * and reserves the globals and main's frame. run then executes instructions and rotates among
 * running scripts by time slice until its millisecond budget runs out, the current script sleeps
 * or stops, or a function begun by invokeByName returns. Opcode 30 hands control to callbacks
 * registered with addHandler, which read arguments with popInt or popString and answer through the
 * setResult methods. The operand helpers all read the instruction at the current script's pc, so
 * they are valid only while current and that pc point at the instruction being executed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

/**
 * One instance holds the script table and the scheduler state, and each PlayerState, Inventory,
 * Squad, ItemEntry and Slot it creates is given this instance in its constructor.
 */
public class ScriptVm
{

    int scriptCount;
    /**
     * Fixed table of 100 slots indexed by script handle. loadScript returns an index into it, and
     * a null entry is a slot that was never used or that unload has freed.
     */
    PlayerState[] scripts;
    /**
     * While nonzero, run never switches away from current. The constructor leaves it at 0, reset
     * sets it to 1, and invokeByName changes it only while it sets up a call.
     */
    int nested;
    /**
     * The script whose instruction run executes and whose pc, stack base and result every operand
     * helper uses.
     */
    int current;
    /**
     * Timestamp from now() of the last round-robin switch or the last resume call, measured
     * against the current script's timeSlice.
     */
    long lastSwitchTime;
    /**
     * Slot entries kept in registration order; opcode 30 searches them from the start and uses the
     * first one that matches.
     */
    Vector handlers;

    public ScriptVm()
    {
        scriptCount = 0;
        // The size 100 matches the bound used by every scan over the table and by isValidIndex.
        scripts = new PlayerState[100];
        handlers = new Vector();
    }

    // negative indices are relative to the current frame base
    int resolveIndex(int i)
    {
        // Example: with a base of 7, index -2 resolves to 5. The base comes from the current
        // script even when stackAt or setStack is given a different script index.
        if(i < 0)
            i += scripts[current].stack.base;
        return i;
    }

    boolean isValidIndex(int i)
    {
        return i >= 0 && i < 100;
    }

    boolean isLoaded(int i)
    {
        // Guard used by resume, pause, stop, sleep and invokeByName, so those calls do nothing for
        // an index outside 0 to 99, an empty slot or a script that is not alive.
        return isValidIndex(i) && scripts[i] != null && scripts[i].alive;
    }

    public void reset()
    {
        // Drops every registered handler. Scripts, their state and current keep their values.
        handlers = new Vector();
        // Turns off time-slice switching in run until something sets nested back to 0.
        nested = 1;
        current = 0;
    }

    public int load(String s)
    {
        // Passes override 0, so the time slice comes from the mode and value stored in the file.
        return loadScript(s, 0);
    }

    /**
     * Returns the slot index on success, or -5 when no slot is free, -1 for I/O failure, -2 for a
     * bad magic string and -3 for an unsupported version.
     */
    public int loadScript(String s, int sliceOverride)
    {
        // The slot taken for this script. A load that fails leaves it not alive, free for reuse,
        // and returns an error code below 0.
        int slot = -100;
        try
        {
            // A script already in the table whose name ends with s is restarted and its slot is
            // returned without reading the file again. Because the match is on the suffix, a
            // shorter path can match a longer stored name.
            for(int k = 0; k < 100; k++)
                if(scripts[k] != null && scripts[k].name.endsWith(s))
                {
                    start(k);
                    return k;
                }

            boolean found = false;
            // Takes the lowest slot that is null or not alive. A null slot first gets a fresh
            // PlayerState with empty tables, so the new script's name is recorded before any read
            // can fail.
            for(int l = 0; l < 100; l++)
            {
                if(scripts[l] == null)
                {
                    scripts[l] = new PlayerState(this);
                    scripts[l].name = s;
                    scripts[l].alive = false;
                    scripts[l].running = false;
                    scripts[l].hasMain = false;
                    scripts[l].sleeping = false;
                    scripts[l].stopped = false;
                    scripts[l].code.instructions = null;
                    scripts[l].stack.values = null;
                    scripts[l].functions.entries = null;
                    scripts[l].hostNames.values = null;
                }
                if(!scripts[l].alive)
                {
                    slot = l;
                    found = true;
                    break;
                }
            }

            if(!found)
            {
                System.out.println("ERROR: XS_LOAD_ERROR_OUT_OF_THREADS");
                return -5;
            }
            DataInputStream in = null;
            // In pak mode the bytes come from an archive entry; otherwise they are streamed from a
            // resource named s.
            if(GfxUtil.scriptsFromPak)
            {
                ByteArrayInputStream packed = null;
                try
                {
                    // The search for a slash starts at index 1, so a slash in the first character
                    // does not count.
                    int slash = s.indexOf('/', 1);
                    String parts[] = GfxUtil.splitString(s, '/');
                    System.out.println(parts[0] + "" + parts[1]);
                    // With no such slash the entry comes from /ss.pak. Otherwise a first part
                    // ending in map selects /map/<parts[1]>.pak, and any other first part selects
                    // /<parts[0]>.pak.
                    String pakPath;
                    if(slash == -1)
                    {
                        pakPath = "/ss.pak";
                    }
                    else
                    {
                        if(parts[0].endsWith("map"))
                        {
                            pakPath = "/map/" + parts[1] + ".pak";
                            // Drops the first 4 characters, which is the length of a "map/"
                            // prefix, so the entry is looked up by the rest of the path.
                            s = s.substring(4, s.length());
                        }
                        else
                        {
                            pakPath = "/" + parts[0] + ".pak";
                        }
                    }
                    Debug.logString(pakPath);
                    Archive archive = null;
                    try
                    {
                        // An archive that fails to open leaves archive null, and packed stays
                        // null, which ends in the -1 result.
                        archive = Archive.open(pakPath);
                    }
                    catch(Exception ignored) { }
                    if(archive != null)
                    {
                        try
                        {
                            // The finally block closes the archive even when the read throws. That
                            // exception reaches the catch below and leaves packed null.
                            byte data[] = archive.readEntryDefault(s);
                            packed = new ByteArrayInputStream(data);
                        }
                        finally
                        {
                            archive.close();
                        }
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                if(packed != null)
                    in = new DataInputStream(packed);
            }
            else
            {
                in = new DataInputStream(GfxUtil.getResourceStream(s));
            }
            // Reached only in pak mode, when no entry bytes were obtained.
            if(in == null)
            {
                System.out.println("ERROR: XS_LOAD_ERROR_FILE_IO");
                return -1;
            }
            // Header layout: a UTF magic string, then major and minor version bytes. Only 0.8 is
            // parsed.
            String magic = in.readUTF();
            if(!magic.equals("XSE0"))
            {
                System.out.println("ERROR: XS_LOAD_ERROR_INVALID_XSE");
                in.close();
                return -2;
            }
            byte major = in.readByte();
            byte minor = in.readByte();
            if(major == 0 && minor == 8)
            {
                // A stored stack size of 0 means the default of 512. Every slot is filled with a
                // fresh Inventory, so stack reads never find null.
                scripts[slot].stack.size = in.readInt();
                if(scripts[slot].stack.size == 0)
                    scripts[slot].stack.size = 512;
                int stackSize = scripts[slot].stack.size;
                scripts[slot].stack.values = new Inventory[stackSize];
                for(int k = 0; k < stackSize; k++)
                    scripts[slot].stack.values[k] = new Inventory(this);

                // The order is fixed by the format: global count, hasMain byte (1 means true),
                // main function index, slice mode byte, then slice length.
                scripts[slot].globalCount = in.readInt();
                scripts[slot].hasMain = in.readByte() == 1;
                scripts[slot].mainIndex = in.readInt();
                int sliceMode = in.readByte();
                scripts[slot].timeSlice = in.readInt();
                // A nonzero override replaces the file's mode. Modes 1, 2 and 3 set 20, 40 and 80
                // ms slices. Any other mode keeps the slice read from the file.
                if(sliceOverride != 0)
                    sliceMode = sliceOverride;
                switch(sliceMode)
                {
                default:
                    break;

                case 1:
                    scripts[slot].timeSlice = 20;
                    break;

                case 2:
                    scripts[slot].timeSlice = 40;
                    break;

                case 3:
                    scripts[slot].timeSlice = 80;
                    break;
                }
                // Each instruction is an opcode byte and an operand count byte, then for each
                // operand a type byte and its payload. Types 0 and 2 read value, 3 reads index, 4
                // reads index and offset, 5 a jump target, 6 a function index, 7 a host-name index
                // and 8 an int into extra2. Any other type reads no payload.
                scripts[slot].code.instructionCount = in.readInt();
                scripts[slot].code.instructions = new Squad[scripts[slot].code.instructionCount];
                for(int k = 0; k < scripts[slot].code.instructionCount; k++)
                {
                    scripts[slot].code.instructions[k] = new Squad(this);
                    scripts[slot].code.instructions[k].opcode = in.readByte();
                    scripts[slot].code.instructions[k].operandCount = in.readByte();
                    byte operandCount = scripts[slot].code.instructions[k].operandCount;
                    Inventory operands[] = new Inventory[operandCount];
                    for(int m = 0; m < operandCount; m++)
                    {
                        operands[m] = new Inventory(this);
                        operands[m].type = in.readByte();
                        switch(operands[m].type)
                        {
                        case 5:
                            operands[m].jump = in.readInt();
                            break;

                        case 6:
                            operands[m].functionIndex = in.readInt();
                            break;

                        case 3:
                            operands[m].index = in.readInt();
                            break;

                        case 4:
                            operands[m].index = in.readInt();
                            operands[m].offset = in.readInt();
                            break;

                        case 0:
                            operands[m].value = in.readInt();
                            break;

                        case 7:
                            operands[m].hostIndex = in.readInt();
                            break;

                        case 8:
                            operands[m].extra2 = in.readInt();
                            break;

                        case 2:
                            operands[m].value = in.readInt();
                            break;
                        }
                    }

                    scripts[slot].code.instructions[k].operands = operands;
                }

                // The string table follows all the instructions, so type 2 operands, whose value
                // holds a table index, are given their text only in this second pass. With a count
                // of 0 no text is attached.
                int stringCount = in.readInt();
                if(stringCount > 0)
                {
                    String strings[] = new String[stringCount];
                    for(int k = 0; k < stringCount; k++)
                    {
                        strings[k] = in.readUTF();
                    }

                    // string operands hold an index into the string table
                    for(int k = 0; k < scripts[slot].code.instructionCount; k++)
                    {
                        byte operandCount = scripts[slot].code.instructions[k].operandCount;
                        Inventory operands[] = scripts[slot].code.instructions[k].operands;
                        for(int m = 0; m < operandCount; m++)
                            if(operands[m].type == 2)
                            {
                                // value keeps the table index next to the resolved text.
                                operands[m].text = strings[operands[m].value];
                            }

                    }

                }
                // Each function entry is a start pc, a parameter count byte, a local count and a
                // UTF name.
                int functionCount = in.readInt();
                scripts[slot].functions.count = functionCount;
                scripts[slot].functions.entries = new ItemEntry[functionCount];
                for(int k = 0; k < functionCount; k++)
                {
                    int entry = in.readInt();
                    byte paramCount = in.readByte();
                    int localCount = in.readInt();
                    // Covers the parameters, the return address slot and the locals, so 2
                    // parameters and 3 locals give 6. Opcode 29 drops this many slots on return.
                    int frameSize = paramCount + 1 + localCount;
                    scripts[slot].functions.entries[k] = new ItemEntry(this);
                    scripts[slot].functions.entries[k].name = in.readUTF();
                    scripts[slot].functions.entries[k].startPc = entry;
                    scripts[slot].functions.entries[k].paramCount = paramCount;
                    scripts[slot].functions.entries[k].localCount = localCount;
                    scripts[slot].functions.entries[k].frameSize = frameSize;
                }

                // Names used by host calls (opcode 30 through hostNameAt).
                scripts[slot].hostNames.count = in.readInt();
                scripts[slot].hostNames.values = new String[scripts[slot].hostNames.count];
                for(int k = 0; k < scripts[slot].hostNames.count; k++)
                    scripts[slot].hostNames.values[k] = in.readUTF();

                in.close();
                // alive is set only after every read has succeeded, so a failed load leaves the
                // slot free.
                scripts[slot].alive = true;
                start(slot);
                return slot;
            }
            // Any other version pair ends here without reading further.
            System.out.println("ERROR: XS_LOAD_ERROR_UNSUPPORTED_VERS");
            in.close();
            return -3;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // A read that fails part-way, such as a missing entry or a truncated file, is an I/O error.
        return -1;
    }

    /**
     * Unloads every slot except i. Only the upper bound is checked, so a negative i matches no
     * slot and every script is unloaded.
     */
    public void unloadOthers(int i)
    {
        if(i >= 100)
            throw new IndexOutOfBoundsException("\u91CA\u653E\u811A\u672C\u7D22\u5F15\u8D8A\u754C\uFF1A" + i);
        for(int j = 0; j < 100; j++)
            if(j != i)
                unload(j);

    }

    public void unload(int i)
    {
        if(scripts[i] == null)
            return;
        if(!scripts[i].alive)
            return;
        // Clearing alive first marks the slot free before its tables are released.
        scripts[i].alive = false;
        for(int j = 0; j < scripts[i].code.instructionCount; j++)
        {
            byte operandCount = scripts[i].code.instructions[j].operandCount;
            Inventory operands[] = scripts[i].code.instructions[j].operands;
            for(int k = 0; k < operandCount; k++)
                operands[k].text = null;

        }

        scripts[i].code.instructions = null;
        for(int l = 0; l < scripts[i].stack.size; l++)
            if(scripts[i].stack.values[l].type == 2)
                scripts[i].stack.values[l].text = null;

        scripts[i].stack.values = null;
        scripts[i].functions.entries = null;
        for(int k = 0; k < scripts[i].hostNames.count; k++)
            scripts[i].hostNames.values[k] = null;

        scripts[i].hostNames.values = null;
        // Setting the slot to null makes loadScript build a fresh PlayerState when the slot is
        // reused.
        scripts[i] = null;
    }

    /**
     * Resets the stack and registers. pc goes to the main entry only when the hasMain flag is
     * set. Example: globalCount 4 and 2 main locals give sp 4, then sp and base 7.
     */
    public void start(int i)
    {
        int mainFunction = scripts[i].mainIndex;
        // Without a main flag or a function table, pc keeps its previous value.
        if(scripts[i].functions.entries != null && scripts[i].hasMain)
            scripts[i].code.pc = scripts[i].functions.entries[mainFunction].startPc;
        scripts[i].stack.sp = 0;
        scripts[i].stack.base = 0;
        // Type -1 marks each slot as holding no value.
        for(int k = 0; k < scripts[i].stack.size; k++)
            scripts[i].stack.values[k].type = -1;

        scripts[i].sleeping = false;
        scripts[i].stopped = false;
        adjustStack(i, scripts[i].globalCount);
        // The extra slot matches the frame info slot that callFunction reserves. functions.entries
        // must be non-null here, and mainIndex is used even when hasMain is false.
        adjustStack(i, scripts[i].functions.entries[mainFunction].localCount + 1);
    }

    /**
     * budget is in milliseconds, and -1 means no limit. The budget is checked after each
     * instruction, so one call runs at least one instruction unless it breaks out first.
     */
    public void run(int budget)
    {
        boolean finished = false;
        long startTime = now();
        long time;
        do
        {
            // Scans all 100 slots on every instruction.
            boolean anyRunning = false;
            for(int j = 0; j < 100; j++)
                if(scripts[j] != null && scripts[j].alive && scripts[j].running && !scripts[j].stopped)
                    anyRunning = true;

            // Stops when no script has running set and stopped clear, or when the current script has
            // stopped set. Resume sets running, and pause or opcode 32 clears it. Stop sets stopped.
            if(!anyRunning || scripts[current].stopped)
                break;
            time = now();
            // Switching happens only while nested is 0, and reset sets nested to 1. The current
            // script gives way when its timeSlice, in milliseconds, has elapsed since the last switch
            // or when its running flag is clear.
            if(nested == 0 && (time > lastSwitchTime + scripts[current].timeSlice || !scripts[current].running))
            {
                // round-robin to the next running script
                do
                {
                    // The search ends because the check above found at least one alive running
                    // script. Only running is tested here, so a stopped script that still has
                    // running set can be selected.
                    current++;
                    if(current >= 100)
                        current = 0;
                } while(scripts[current] == null || !scripts[current].alive || !scripts[current].running);
                lastSwitchTime = time;
            }
            // A sleeping script ends the whole run call until its wakeTime passes. No other
            // script is tried in the meantime.
            if(scripts[current].sleeping)
            {
                if(time < scripts[current].wakeTime)
                    break;
                scripts[current].sleeping = false;
            }
            // The pc is saved so that a jump can be told apart from a fall-through after the
            // switch.
            int pc = scripts[current].code.pc;
            byte opcode = scripts[current].code.instructions[pc].opcode;
            switch(opcode)
            {
            // Opcodes 7, 8, 9 and 13 are negate, increment, decrement and bitwise not. Only an int
            // operand is changed. For a stack operand, operand returns the slot object itself, so
            // the change lands in place before storeOperand writes it back.
            case 8:
            case 9:
            case 13:
            case 7:
                operandType(0);
                Inventory unary = operand(0);
                switch(opcode)
                {
                case 7:
                    if(unary.type == 0)
                        unary.value = -unary.value;
                    break;

                case 8:
                    if(unary.type == 0)
                        unary.value++;
                    break;

                case 9:
                    if(unary.type == 0)
                        unary.value--;
                    break;

                case 13:
                    if(unary.type == 0)
                        unary.value ^= 0xffffffff;
                    break;
                }
                storeOperand(0, unary);
                break;

            case 26:
                // push stores a copy, so later changes to the operand do not reach the pushed
                // value.
                Inventory pushed = operand(0);
                push(current, pushed);
                break;

            case 27:
                // pop returns a copy of the top slot, and storeOperand writes it into the slot
                // named by operand 0.
                Inventory popped = pop(current);
                storeOperand(0, popped);
                break;

            case 0:
                Inventory dest = operand(0);
                Inventory src = operand(1);
                // When both operands name the same slot the value is written back as it is.
                // Otherwise a copy of src is stored, so later in-place changes to dest leave src
                // untouched.
                if(operandSlot(0) != operandSlot(1))
                    dest = copyValue(src);
                storeOperand(0, dest);
                break;

            // An int adds operand 1 read as an int. Text appends operand 1 in text form, so "a"
            // plus 5 gives "a5". Other types are stored back unchanged.
            case 1:
                Inventory sum = operand(0);
                operand(1);
                if(sum.type == 0)
                    sum.value += operandInt(1);
                else
                if(sum.type == 2)
                    sum.text = sum.text + operandText(1);
                storeOperand(0, sum);
                break;

            case 2:
                Inventory difference = operand(0);
                operand(1);
                if(difference.type == 0)
                    difference.value -= operandInt(1);
                storeOperand(0, difference);
                break;

            case 3:
                Inventory product = operand(0);
                operand(1);
                if(product.type == 0)
                    product.value *= operandInt(1);
                storeOperand(0, product);
                break;

            case 4:
                Inventory quotient = operand(0);
                operand(1);
                // A zero divisor throws ArithmeticException, which run does not catch.
                if(quotient.type == 0)
                    quotient.value /= operandInt(1);
                storeOperand(0, quotient);
                break;

            case 5:
                Inventory remainder = operand(0);
                operand(1);
                if(remainder.type == 0)
                    remainder.value %= operandInt(1);
                storeOperand(0, remainder);
                break;

            case 6:
                Inventory unchanged = operand(0);
                operand(1);
                storeOperand(0, unchanged);
                break;

            case 10:
                Inventory andValue = operand(0);
                operand(1);
                if(andValue.type == 0)
                    andValue.value &= operandInt(1);
                storeOperand(0, andValue);
                break;

            case 11:
                Inventory orValue = operand(0);
                operand(1);
                if(orValue.type == 0)
                    orValue.value |= operandInt(1);
                storeOperand(0, orValue);
                break;

            case 12:
                Inventory xorValue = operand(0);
                operand(1);
                if(xorValue.type == 0)
                    xorValue.value ^= operandInt(1);
                storeOperand(0, xorValue);
                break;

            // Java keeps only the low 5 bits of the shift count, so a count of 33 shifts by 1.
            case 14:
                Inventory shiftLeft = operand(0);
                operand(1);
                if(shiftLeft.type == 0)
                    shiftLeft.value <<= operandInt(1);
                storeOperand(0, shiftLeft);
                break;

            case 15:
                Inventory shiftRight = operand(0);
                operand(1);
                // The shift keeps the sign: -8 shifted right by 1 gives -4.
                if(shiftRight.type == 0)
                    shiftRight.value >>= operandInt(1);
                storeOperand(0, shiftRight);
                break;

            // Appends the text of operand 1 only when operand 0 holds text. For any other type
            // nothing is stored.
            case 16:
                Inventory textValue = operand(0);
                operandText(1);
                if(textValue.type == 2)
                {
                    textValue.text = textValue.text + operandText(1);
                    storeOperand(0, textValue);
                }
                break;

            case 19:
                int jumpTarget = operandTarget(0);
                // Because pc now differs from the saved pc, the step at the end of the loop does
                // not advance it.
                scripts[current].code.pc = jumpTarget;
                break;

            // Opcodes 20 to 25 compare operands 0 and 1 and jump to operand 2's target when the
            // test holds. The left operand's type decides: 20 and 21 compare ints by value and
            // texts with equals, while 22 to 25 test only ints. Any other type never jumps.
            case 20:
                Inventory eqLeft = operand(0);
                Inventory eqRight = operand(1);
                int eqTarget = operandTarget(2);
                boolean eqTaken = false;
                switch(eqLeft.type)
                {
                case 0:
                    if(eqLeft.value == eqRight.value)
                        eqTaken = true;
                    break;

                case 2:
                    if(eqLeft.text.equals(eqRight.text))
                        eqTaken = true;
                    break;
                }
                if(eqTaken)
                    scripts[current].code.pc = eqTarget;
                break;

            case 21:
                Inventory neLeft = operand(0);
                Inventory neRight = operand(1);
                int neTarget = operandTarget(2);
                boolean neTaken = false;
                switch(neLeft.type)
                {
                case 0:
                    if(neLeft.value != neRight.value)
                        neTaken = true;
                    break;

                case 2:
                    if(!neLeft.text.equals(neRight.text))
                        neTaken = true;
                    break;
                }
                if(neTaken)
                    scripts[current].code.pc = neTarget;
                break;

            case 22:
                Inventory gtLeft = operand(0);
                Inventory gtRight = operand(1);
                int gtTarget = operandTarget(2);
                boolean gtTaken = false;
                if(gtLeft.type == 0 && gtLeft.value > gtRight.value)
                    gtTaken = true;
                if(gtTaken)
                    scripts[current].code.pc = gtTarget;
                break;

            case 23:
                Inventory ltLeft = operand(0);
                Inventory ltRight = operand(1);
                int ltTarget = operandTarget(2);
                boolean ltTaken = false;
                if(ltLeft.type == 0 && ltLeft.value < ltRight.value)
                    ltTaken = true;
                if(ltTaken)
                    scripts[current].code.pc = ltTarget;
                break;

            case 24:
                Inventory geLeft = operand(0);
                Inventory geRight = operand(1);
                int geTarget = operandTarget(2);
                boolean geTaken = false;
                if(geLeft.type == 0 && geLeft.value >= geRight.value)
                    geTaken = true;
                if(geTaken)
                    scripts[current].code.pc = geTarget;
                break;

            case 25:
                Inventory leLeft = operand(0);
                Inventory leRight = operand(1);
                int leTarget = operandTarget(2);
                boolean leTaken = false;
                if(leLeft.type == 0 && leLeft.value <= leRight.value)
                    leTaken = true;
                if(leTaken)
                    scripts[current].code.pc = leTarget;
                break;

            case 28:
                int functionIndex = operandFunction(0);
                // pc is advanced before the call, so the saved return address is the instruction
                // after this one.
                scripts[current].code.pc++;
                callFunction(current, functionIndex);
                break;

            // Example with 1 parameter and 2 locals, called at sp 10: the return address is at 10
            // and the frame info at 13. Popping leaves sp at 13, the return address is read at 13
            // - 3 = 10, and dropping frameSize 4 leaves sp at 9, which also removes the argument.
            case 29:
                Inventory frameInfo = pop(current);
                // a frame marked with type 9 was started by invokeByName
                if(frameInfo.type == 9)
                    finished = true;
                ItemEntry function = functionAt(current, frameInfo.functionIndex);
                int savedBase = frameInfo.offset;
                Inventory returnAddr = stackAt(current, scripts[current].stack.sp - (function.localCount + 1));
                dropStack(function.frameSize);
                scripts[current].stack.base = savedBase;
                // If the return address equals the saved pc, the end-of-loop step advances it by
                // one.
                scripts[current].code.pc = returnAddr.jump;
                System.out.println("ReturnAddr.iInstrIndex:  " + returnAddr.jump);
                break;

            // Looks up the name at operand 0's hostIndex and calls the first handler with that
            // name whose owner is the current script or -1. With no match the instruction does
            // nothing.
            case 30:
                Inventory hostOperand = operand(0);
                String s = hostNameAt(hostOperand.hostIndex);
                boolean matched = false;
                int handlerIndex;
                for(handlerIndex = 0; handlerIndex < handlers.size(); handlerIndex++)
                {
                    Slot candidate = (Slot)handlers.elementAt(handlerIndex);
                    if(s.equals(candidate.name))
                    {
                        byte owner = candidate.owner;
                        if(owner == current || owner == -1)
                        {
                            matched = true;
                            break;
                        }
                    }
                }

                if(matched)
                {
                    Slot handler = (Slot)handlers.elementAt(handlerIndex);
                    handler.callback.onAction(this, current, s);
                }
                break;

            case 31:
                // Example: at time 1000 a delay of 250 gives wakeTime 1250. The next pass through
                // the loop then ends run until that time.
                int delay = operandInt(0);
                scripts[current].wakeTime = time + delay;
                scripts[current].sleeping = true;
                break;

            case 32:
                Inventory exitOperand = operand(0);
                int exitCode = exitOperand.value;
                // With nested at 0, the next pass switches away from this script because running
                // is clear.
                scripts[current].running = false;
                break;
            }
            // The pc advances only when the instruction did not change it, so a jump to its own
            // index also advances by one.
            if(pc == scripts[current].code.pc)
                scripts[current].code.pc++;
        } while((budget == -1 || time <= startTime + budget) && !finished);
    }

    public void step()
    {
        // Skips the current script's next instruction without executing it.
        scripts[current].code.pc++;
    }

    public void resume(int i)
    {
        if(!isLoaded(i))
            return;
        // A stopped script cannot be resumed. Only start clears stopped.
        if(scripts[i].stopped)
            return;
        scripts[i].running = true;
        // Makes i current and restarts the time-slice clock, so i gets a full slice before any
        // switch.
        current = i;
        lastSwitchTime = now();
    }

    public void pause(int i)
    {
        if(!isLoaded(i))
            return;
        scripts[i].running = false;
    }

    public void stop(int i)
    {
        if(!isLoaded(i))
            return;
        // run stops as soon as the current script has this flag set, even while other scripts are
        // running.
        scripts[i].stopped = true;
    }

    public void sleep(int i, int j)
    {
        if(!isLoaded(i))
            return;
        scripts[i].sleeping = true;
        // j is a delay in milliseconds from now.
        scripts[i].wakeTime = now() + j;
    }

    Inventory copyValue(Inventory source)
    {
        Inventory copy = new Inventory(this);
        copy.type = source.type;
        copy.value = source.value;
        copy.index = source.index;
        copy.jump = source.jump;
        copy.functionIndex = source.functionIndex;
        copy.hostIndex = source.hostIndex;
        copy.extra2 = source.extra2;
        copy.offset = source.offset;
        // Text is copied only for type 2. For other types the copy's text stays as a new Inventory
        // leaves it.
        if(source.type == 2)
            copy.text = new String(source.text);
        return copy;
    }

    int toInt(Inventory inventory)
    {
        switch(inventory.type)
        {
        default:
            return 0;

        case 0:
            return inventory.value;

        case 2:
            // Text that is not a decimal integer throws NumberFormatException. Types other than 0
            // and 2 read as 0.
            return Integer.parseInt(inventory.text);
        }
    }

    String toText(Inventory inventory)
    {
        switch(inventory.type)
        {
        default:
            return null;

        case 0:
            // An int becomes its decimal string. Types other than 0 and 2 give null.
            return inventory.value + "";

        case 2:
            return inventory.text;
        }
    }

    int operandType(int i)
    {
        int pc = scripts[current].code.pc;
        return scripts[current].code.instructions[pc].operands[i].type;
    }

    /**
     * Type 3 gives its stored index. Type 4 adds the int held in the stack slot at offset, so
     * index 5 with a slot value of 3 gives 8. Any other type gives 0.
     */
    int operandIndex(int i)
    {
        int index = 0;
        int pc = scripts[current].code.pc;
        Inventory unit = scripts[current].code.instructions[pc].operands[i];
        switch(unit.type)
        {
        case 3:
            index = unit.index;
            break;

        case 4:
            int base = unit.index;
            int offset = unit.offset;
            Inventory slot = stackAt(current, offset);
            index = base + slot.value;
            break;
        }
        return index;
    }

    /**
     * Types 3 and 4 return the live stack slot, not a copy, and type 8 returns the result
     * register. Any other type returns the instruction's own operand object.
     */
    Inventory operand(int i)
    {
        int index = 0;
        int pc = scripts[current].code.pc;
        Inventory unit = scripts[current].code.instructions[pc].operands[i];
        Inventory result = null;
        switch(unit.type)
        {
        case 3:
        case 4:
            index = operandIndex(i);
            result = stackAt(current, index);
            break;

        case 8:
            result = scripts[current].result;
            break;

        default:
            result = unit;
            break;
        }
        return result;
    }

    int operandInt(int i)
    {
        return toInt(operand(i));
    }

    String operandText(int i)
    {
        return toText(operand(i));
    }

    int operandTarget(int i)
    {
        return operand(i).jump;
    }

    int operandFunction(int i)
    {
        return operand(i).functionIndex;
    }

    /**
     * Returns the slot object an operand names, which opcode 0 compares by identity. Types other
     * than 3, 4 and 8 give null.
     */
    Inventory operandSlot(int i)
    {
        int index = 0;
        Inventory result = null;
        switch(operandType(i))
        {
        case 3:
        case 4:
            index = operandIndex(i);
            int slot = resolveIndex(index);
            result = scripts[current].stack.values[slot];
            break;

        case 8:
            result = scripts[current].result;
            break;
        }
        return result;
    }

    /**
     * Replaces the stack slot or the result register with the given object. For any other operand
     * type the value is discarded.
     */
    public void storeOperand(int i, Inventory inventory)
    {
        switch(operandType(i))
        {
        case 3:
        case 4:
            int index = operandIndex(i);
            index = resolveIndex(index);
            scripts[current].stack.values[index] = inventory;
            break;

        case 8:
            scripts[current].result = inventory;
            break;
        }
    }

    Inventory stackAt(int i, int j)
    {
        j = resolveIndex(j);
        return scripts[i].stack.values[j];
    }

    public void setStack(int i, int j, Inventory inventory)
    {
        j = resolveIndex(j);
        scripts[i].stack.values[j] = inventory;
    }

    public void push(int i, Inventory inventory)
    {
        int sp = scripts[i].stack.sp;
        // The sp slot is overwritten with a copy, and sp is then increased by one.
        scripts[i].stack.values[sp] = copyValue(inventory);
        scripts[i].stack.sp++;
    }

    Inventory pop(int i)
    {
        scripts[i].stack.sp--;
        int sp = scripts[i].stack.sp;
        // The popped slot keeps its object, and the caller receives a copy.
        return copyValue(scripts[i].stack.values[sp]);
    }

    /**
     * Example: sp 4 and j 3 give sp and base 7, after which index -1 resolves to slot 6.
     */
    public void adjustStack(int i, int j)
    {
        scripts[i].stack.sp += j;
        scripts[i].stack.base = scripts[i].stack.sp;
    }

    public void dropStack(int i)
    {
        // base is unchanged here, so a caller that leaves the frame must restore it.
        scripts[current].stack.sp -= i;
    }

    ItemEntry functionAt(int i, int j)
    {
        return scripts[i].functions.entries[j];
    }

    String hostNameAt(int i)
    {
        return scripts[current].hostNames.values[i];
    }

    long now()
    {
        return System.currentTimeMillis();
    }

    /**
     * Arguments are not pushed here. The caller must push paramCount values first, and the
     * frameSize drop on return removes them. Example: at sp 10 with 2 locals, the return address
     * goes to 10, sp and base become 14, and the frame info goes to 13.
     */
    public void callFunction(int i, int j)
    {
        ItemEntry function = functionAt(i, j);
        int base = scripts[i].stack.base;
        // push the return address, reserve the frame, then store the function index and old base on top
        Inventory returnAddr = new Inventory(this);
        returnAddr.jump = scripts[i].code.pc;
        push(i, returnAddr);
        adjustStack(i, function.localCount + 1);
        Inventory frameInfo = new Inventory(this);
        frameInfo.functionIndex = j;
        frameInfo.offset = base;
        // The frame info keeps the function index in functionIndex and the caller's base in offset, so
        // opcode 29 can restore the caller's frame.
        setStack(i, scripts[i].stack.sp - 1, frameInfo);
        scripts[i].code.pc = function.startPc;
    }

    /**
     * Linear search that returns the first function with a matching name, or -1.
     */
    int findFunction(int i, String s)
    {
        for(int j = 0; j < scripts[i].functions.count; j++)
            if(s.equals(scripts[i].functions.entries[j].name))
                return j;

        return -1;
    }

    /**
     * Sets up a call to the named function in script i without executing it. run later executes it
     * like any other code, and the type 9 mark on the frame info makes run finish once that frame
     * returns. current is switched to i during setup because stackAt and setStack resolve indices
     * against current's base.
     */
    public void invokeByName(int i, String s)
    {
        if(!isLoaded(i))
            return;
        int savedNested = nested;
        int savedCurrent = current;
        nested = 1;
        current = i;
        int function = findFunction(i, s);
        if(function == -1)
        {
            nested = savedNested;
            current = savedCurrent;
            return;
        }
        callFunction(i, function);
        Inventory inventory = stackAt(current, scripts[current].stack.sp - 1);
        // Only the type of the frame info is changed. functionIndex and offset stay intact for the
        // return.
        inventory.type = 9;
        setStack(current, scripts[current].stack.sp - 1, inventory);
        // Both values are restored, so this call leaves nested and current as they were.
        nested = savedNested;
        current = savedCurrent;
    }

    /**
     * An owner of -1 matches any script. The owner is narrowed to a byte, which holds every slot
     * index from 0 to 99.
     */
    public void addHandler(int owner, String s, HandlerCallback handlerCallback)
    {
        Slot slot = new Slot(this);
        slot.owner = (byte)owner;
        slot.name = s;
        slot.callback = handlerCallback;
        handlers.addElement(slot);
    }

    /**
     * Lets a handler read the value on top of the stack and remove it, so the last value pushed is
     * read first. Text is parsed with toInt.
     */
    public int popInt(int i)
    {
        int sp = scripts[current].stack.sp;
        Inventory inventory = scripts[i].stack.values[sp - 1];
        int result = toInt(inventory);
        scripts[current].stack.sp--;
        return result;
    }

    public boolean popBoolean(int i)
    {
        // Any nonzero int reads as true.
        return popInt(i) != 0;
    }

    public String popString(int i)
    {
        int sp = scripts[current].stack.sp;
        Inventory inventory = scripts[i].stack.values[sp - 1];
        String s = toText(inventory);
        scripts[current].stack.sp--;
        return s;
    }

    public void setResultInt(int i, int j)
    {
        // Writes into the existing result object in place. A type 8 operand in the script reads
        // it.
        scripts[i].result.type = 0;
        scripts[i].result.value = j;
    }

    public void setResultBoolean(int i, boolean value)
    {
        scripts[i].result.type = 0;
        scripts[i].result.value = value ? 1 : 0;
    }

    public void setResultString(int i, String s)
    {
        Inventory inventory = new Inventory(this);
        inventory.type = 2;
        inventory.text = s;
        // Replaces the result object with a copy rather than changing it in place.
        scripts[i].result = copyValue(inventory);
    }
}
