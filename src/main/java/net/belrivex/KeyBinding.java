/*
 * Registers extra key bindings into another object's key binding array by reflection, and keeps a
 * name-to-entry index for them. The constructor finds the target's largest public array field,
 * then scans that array's component class for a static list, a static options map and an int
 * field; every later call uses these. addKeyBinding builds an entry and appends it to the array.
 * removeKeyBinding first turns off an active feature bound to the name, then deletes the entry
 * from the array, the list and the map.
 */
package net.belrivex;

import com.google.common.collect.ImmutableMap;

import java.awt.event.KeyEvent;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class KeyBinding
{
	/**
	 * These three collections stay in step: an added entry goes into all of them, and removal
	 * drops it from all three.
	 */
	private final List<KeyBindingEntry> bindings = new ArrayList<KeyBindingEntry>();
	private final Map<String, KeyBindingEntry> bindingsByName = new HashMap<String, KeyBindingEntry>();
	private final Map<KeyBindingEntry, String> namesByBinding = new HashMap<KeyBindingEntry, String>();
	
	private final Object target;
	private final Class<?> bindingClass;
	private Field arrayField, integerField;
	private List<?> keyBindingList;
	private Map<String, Integer> optionsMap;
	
	private final ImmutableMap<String, Integer> defaultKeys = ImmutableMap.<String, Integer>of(
			"XRay", KeyEvent.VK_X, 
			"Cave Finder", KeyEvent.VK_C, 
			"Fullbright", KeyEvent.VK_L, 
			"XRay GUI", KeyEvent.VK_Y);
	
	public KeyBinding(Object target)
	{
		this.target = target;
		
		Field[] fields = target.getClass().getFields();
		
		try
		{
			// When several public array fields exist, the one holding the longest array at
			// construction wins; with lengths 8 and 30, the 30-element field is picked.
			for (Field field : fields)
			{
				if (field.getType().isArray())
				{
					if (arrayField == null)
						arrayField = field;
					else
					{
						int length = ((Object[])arrayField.get(target)).length;
						if (((Object[])field.get(target)).length > length)
							arrayField = field;
					}
				}
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException("exception locating keybinding array", e);
		}
		
		if (arrayField == null)
			throw new RuntimeException("keybinding array field not found");
		
		bindingClass = arrayField.getType().getComponentType();
		
		try
		{
			//assume that the fields are always in the same order
			for (Field field : bindingClass.getDeclaredFields())
			{
				if (Modifier.isStatic(field.getModifiers()))
				{
					if (field.getType().equals(List.class))
					{
						field.setAccessible(true);
						List list = (List)field.get(null);
						
						// Accepted only if the first element's class is the component type or one
						// of its supertypes; an empty list makes get(0) throw, which surfaces as
						// the wrapped exception below.
						if (list.get(0).getClass().isAssignableFrom(bindingClass))
							keyBindingList = list;
					}
					else if (field.getType().equals(Map.class))
					{
						field.setAccessible(true);
						Map map = (Map)field.get(null);
						
						// A map holding this key is treated as the category map and gains an XRay
						// entry if it lacks one; a map holding key.forward is kept as the options
						// map for removeKeyBinding.
						if (map.containsKey("key.categories.movement"))
						{
							//key categories map
							
							if (!map.containsKey("XRay"))
								map.put("XRay", 99);
						}
						else if (map.containsKey("key.forward"))
							optionsMap = map;
					}
				}
				else if (integerField == null && !Modifier.isFinal(field.getModifiers()) && field.getType().equals(Integer.TYPE))
				{
					// Only the first non-static, non-final int field is kept; getEntryInteger
					// reads it from each entry.
					integerField = field;
					integerField.setAccessible(true);
				}
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException("exception locating keybinding fields", e);
		}		
	}

	public final Collection<KeyBindingEntry> getEntries()
	{
		return this.bindings;
	}
	
	/**
	 * Reads the located int field from the entry; if reflective access throws either caught
	 * exception, 0 is returned.
	 */
	public final int getEntryInteger(KeyBindingEntry binding)
	{
		int integer = 0;
		
		try
		{
			integer = ((Integer)this.integerField.get(binding)).intValue();
		}
		catch (IllegalArgumentException e) {}
		catch (IllegalAccessException e) {}
		
		return integer;
	}
	
	public final String getEntryName(KeyBindingEntry binding)
	{
		return this.namesByBinding.get(binding);
	}
	
	public final void addKeyBindings(Collection<String> names)
	{
		for (String name : names)
			addKeyBinding(name);
	}
	
	public final void addKeyBinding(String name)
	{
		if (bindingsByName.containsKey(name))
			return;
		
		try
		{
			// Names without a default key get -1; for example, Fullbright gets KeyEvent.VK_L, and
			// any name not in defaultKeys gets -1.
			int keyCode = this.defaultKeys.getOrDefault(name, -1).intValue();			
			
			KeyBindingEntry entry = (KeyBindingEntry)Class.forName("XRayKeybindingClass").getConstructor(String.class, Integer.TYPE, String.class).newInstance(name, keyCode, "XRay");
			
			this.bindings.add(entry);			
			this.bindingsByName.put(name, entry);
			this.namesByBinding.put(entry, name);
			
			//add key binding to main array
			Object[] array = (Object[])arrayField.get(this.target);
			// Arrays.copyOf keeps the array's runtime component type, so the grown array can
			// replace the field value.
			Object[] newArray = Arrays.copyOf(array, array.length + 1);
			newArray[array.length] = entry;			
			arrayField.set(this.target, newArray);
		}
		catch (Exception e)
		{
			throw new RuntimeException("exception adding keybinding", e);
		}
	}
	
	public final void removeKeyBinding(String name)
	{
		KeyBindingEntry entry = this.bindingsByName.get(name);
		
		if (entry != null)
		{	
			// && binds tighter than ||, so the feature is toggled off if the name is the current
			// preset while XRay renders, or if it is Fullbright while fullbright is on.
			if (XRayCore.renderXRay && name.equals(XRayCore.getCurrentPreset()) || XRayCore.fullBrightToggled && name.equals("Fullbright"))
				XRayCore.toggleFeature(name);
			
			try
			{
				this.bindings.remove(entry);
				this.bindingsByName.remove(name);
				this.namesByBinding.remove(entry);
				
				//remove key binding from main array
				Object[] array = (Object[])arrayField.get(this.target);
				int index = Arrays.asList(array).indexOf(entry);
				
				if (index != -1)
				{
					// Builds a new array one shorter, with the same component type; for length 5
					// and index 2, elements 0-1 are copied, then 3-4 shift down to slots 2-3.
					Object[] newArray = (Object[])Array.newInstance(array.getClass().getComponentType(), array.length - 1);
					System.arraycopy(array, 0, newArray, 0, index);
					if (index < array.length - 1)
						System.arraycopy(array, index + 1, newArray, index, array.length - index - 1);
					arrayField.set(this.target, newArray);
				}
				
				if (this.keyBindingList != null)
					this.keyBindingList.remove(entry);
				
				if (this.optionsMap != null)
					this.optionsMap.remove(name);
			}
			catch (Exception e)
			{
				throw new RuntimeException("exception removing keybinding", e);
			}
		}
	}
}
